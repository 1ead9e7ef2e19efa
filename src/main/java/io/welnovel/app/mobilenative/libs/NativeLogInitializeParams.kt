/*
 * Holds a development flag and a client token as plain initialization parameters.
 */
package io.welnovel.app.mobilenative.libs

data class NativeLogInitializeParams(
  val is_dev: Boolean,
  val client_token: String,
)
