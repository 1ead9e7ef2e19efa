/*
 * Error names for WifiLib failures; value is the string sent to callers.
 */
package io.welnovel.app.mobilenative.libs

enum class WifiConnectedNetworkErrorName(val value: String) {
  LocationOff("location_off"),
  LocationPermissionNotGranted("location_permission_not_granted"),
  WifiNotFound("wifi_not_found"),
}
