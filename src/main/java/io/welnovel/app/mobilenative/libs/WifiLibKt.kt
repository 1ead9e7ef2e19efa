/*
 * Placeholder SSID and BSSID values that WifiLib treats as no network.
 */
package io.welnovel.app.mobilenative.libs

internal const val UNKNOWN_SSID = "<unknown ssid>"
internal const val UNKNOWN_BSSID = "02:00:00:00:00:00"
internal const val EMPTY_BSSID = "<none>"
