/*
 * Kinds of HTTP failure, each with the string value sent to callers.
 */
package io.welnovel.app.mobilenative.libs

enum class HttpErrorName(val value: String) {
  NoInternetConnection("no_internet_connection"),
  Timeout("timeout"),
  Unknown("unknown"),
  ;
}
