/*
 * Pairs each error case with the lowercase snake_case string in value.
 */
package io.welnovel.app.mobilenative.libs

enum class GoogleMapErrorName(val value: String) {
    LocationPermissionNotGranted("location_permission_not_granted"),
    Unknown("unknown");
}
