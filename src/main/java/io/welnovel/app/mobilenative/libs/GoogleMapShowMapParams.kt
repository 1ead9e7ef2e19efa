/*
 * Carries one flag telling whether the map should be shown.
 */
package io.welnovel.app.mobilenative.libs

data class GoogleMapShowMapParams(
  val show: Boolean,
)
