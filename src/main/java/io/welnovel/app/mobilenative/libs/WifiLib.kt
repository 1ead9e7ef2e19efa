/*
 * Reads Wi-Fi network identity for plugin calls, either the currently connected network or the
 * latest scan results. Both methods first ask GeolocationLib whether location services are on,
 * then whether fine location is authorized. They fail with LocationOff or
 * LocationPermissionNotGranted, checked in that order. An entry whose SSID or BSSID is null or
 * equals one of the placeholder constants counts as no network. Surrounding double quotes are
 * stripped from SSIDs before they are returned.
 */
package io.welnovel.app.mobilenative.libs

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall

class WifiLib(plugin: Plugin, private val geolocationLib: GeolocationLib) : LibLike() {
    private val wifiManager = plugin.activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun wifi_getConnectedNetwork(call: PluginCall) {
        if (geolocationLib._isLocationEnabled()) {
            if (geolocationLib._isFineLocationAuthorized()) {
                val wifiInfo = wifiManager.connectionInfo
                val ssid = wifiInfo.ssid
                val bssid = wifiInfo.bssid
                // A connected network is reported only when both values are real; otherwise the
                // call fails with WifiNotFound and puts the raw values in the message.
                if (ssid == null || bssid == null ||
                    ssid == UNKNOWN_SSID || bssid == UNKNOWN_BSSID || bssid == EMPTY_BSSID) {
                    fail(call, WifiConnectedNetworkErrorName.WifiNotFound.value, "ssid: $ssid, bssid: $bssid")
                } else {
                    // For example, the name Home wrapped in double quotes becomes Home, while an
                    // unquoted name passes through unchanged.
                    val ssidWithoutDoubleQuote = if (ssid.startsWith('"') && ssid.endsWith('"')) ssid.drop(1).dropLast(1) else ssid
                    succeed(
                        call,
                        mapOf(
                            "ssid" to ssidWithoutDoubleQuote,
                            "bssid" to bssid
                        )
                    )
                }
            } else {
                fail(call, WifiConnectedNetworkErrorName.LocationPermissionNotGranted.value, "")
            }
        } else {
            fail(call, WifiConnectedNetworkErrorName.LocationOff.value, "")
        }
    }

    fun wifi_android_getScannedNetworks(call: PluginCall) {
        if (geolocationLib._isLocationEnabled()) {
            if (geolocationLib._isFineLocationAuthorized()) {
                val scanResults: List<ScanResult> = wifiManager.scanResults
                // Returning an empty list from flatMap drops unusable scan entries, so infos may
                // be empty while the call still succeeds.
                val info = scanResults.flatMap {
                    val ssid = it.SSID
                    val bssid = it.BSSID
                    if (ssid == null || bssid == null ||
                        ssid == UNKNOWN_SSID || bssid == UNKNOWN_BSSID || bssid == EMPTY_BSSID) {
                        return@flatMap emptyList()
                    }
                    val ssidWithoutDoubleQuote = if (ssid.startsWith('"') && ssid.endsWith('"')) ssid.drop(1).dropLast(1) else ssid
                    listOf(mapOf(
                        "ssid" to ssidWithoutDoubleQuote,
                        "bssid" to bssid,
                    ))
                }
                succeed(
                    call,
                    mapOf(
                        "infos" to info
                    )
                )
            } else {
                fail(call, WifiConnectedNetworkErrorName.LocationPermissionNotGranted.value, "")
            }
        } else {
            fail(call, WifiConnectedNetworkErrorName.LocationOff.value, "")
        }
    }
}
