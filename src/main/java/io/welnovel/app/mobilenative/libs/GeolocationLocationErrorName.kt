/*
 * Location error names paired with the strings that failures report.
 */
package io.welnovel.app.mobilenative.libs

enum class GeolocationLocationErrorName(val value: String) {
   LocationOff("location_off"),
   PermissionDenied("permission_denied"),
   LocationUnavailable("location_unavailable"),
   Unknown("unknown");
}
