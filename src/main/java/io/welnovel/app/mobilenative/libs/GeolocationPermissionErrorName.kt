/*
 * A single permission error name paired with its string value.
 */
package io.welnovel.app.mobilenative.libs

enum class GeolocationPermissionErrorName(val value: String) {
   LocationOff("location_off");
}
