/*
 * Location permission states whose strings go into authorization results.
 */
package io.welnovel.app.mobilenative.libs

enum class GeolocationLocationPermission(val value: String) {
   Undetermined("undetermined"),
   Denied("denied"),
   Granted("granted")
}
