/*
 * Drives the plugin's device jobs through WebPage and checks their answers against device state
 * set through shadows. These jobs are Datadog logging setup, system settings intents, Wi-Fi info,
 * SIM state and iOS-only methods. Each test posts a call and reads either the resolved result or
 * the state the call left behind, such as the started intent or the Datadog stub's fields.
 */
package io.welnovel.app

import android.Manifest
import android.content.Context
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.provider.Settings
import android.telephony.TelephonyManager
import com.datadog.android.Datadog
import com.datadog.android.DatadogSite
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.privacy.TrackingConsent
import android.util.Log
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
  /**
   * JUnit builds a new instance for each test, so each test gets a freshly started activity and
   * bridge.
   */
  private val page = WebPage.start()
  /**
   * The Wi-Fi shadow comes from the application context, the one the Wi-Fi calls are expected to
   * read.
   */
  private val wifiManager = shadowOf(page.activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)

  @Test
  fun initializesNativeLogging() {
    page.post("nativelog_initialize", JSONObject().put("is_dev", true).put("client_token", "token-1"))
    // The call gets no awaited answer, so the test runs the looper until the Datadog stub has
    // recorded its initialization.
    page.runUntil { Datadog.credentials != null }
    // is_dev true maps to env "dev", with an empty variant, no RUM application id and a fixed
    // service name.
    assertEquals(Credentials("token-1", "dev", "", null, "client_mobile_native_android"), Datadog.credentials)
    assertEquals(DatadogSite.US1, Datadog.configuration!!.site)
    assertEquals(TrackingConsent.GRANTED, Datadog.trackingConsent)
    // The stub's verbosity starts at Int.MAX_VALUE, so reaching Log.WARN shows the plugin lowered
    // it.
    page.runUntil { Datadog.verbosity == Log.WARN }
  }

  @Test
  fun opensSystemSettings() {
    assertEquals(true, page.call("app_openAppSettings").getBoolean("success"))
    // nextStartedActivity takes the intent the plugin started, so the next read sees only the
    // location settings intent.
    val appDetails = shadowOf(page.activity).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appDetails.action)
    assertEquals(Uri.parse("package:io.welnovel.app"), appDetails.data)
    assertEquals(true, page.call("app_android_openLocationSettings").getBoolean("success"))
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(page.activity).nextStartedActivity.action)
  }

  @Test
  fun answersTheConnectedWifi() {
    page.grantLocation()
    val info = ShadowWifiInfo.newInstance()
    wifiManager.setConnectionInfo(info)
    // A fresh WifiInfo with no SSID or BSSID set answers isSuccess false with wifi_not_found.
    assertEquals("wifi_not_found", page.errorName("wifi_getConnectedNetwork"))
    shadowOf(info).setSSID("Office")
    shadowOf(info).setBSSID("12:34:56:78:9a:bc")
    assertEquals("{\"ssid\":\"Office\",\"bssid\":\"12:34:56:78:9a:bc\"}", page.result("wifi_getConnectedNetwork").getJSONObject("data").toString())
  }

  @Test
  fun answersScannedWifiWithoutPlaceholders() {
    page.grantLocation()
    // Of the three results, only Cafe is expected back: the 02:00:00:00:00:00 BSSID entry and the
    // "<unknown ssid>" entry are dropped.
    wifiManager.setScanResults(listOf("Cafe" to "aa:aa:aa:aa:aa:aa", "Hidden" to "02:00:00:00:00:00", "<unknown ssid>" to "bb:bb:bb:bb:bb:bb")
      .map { (ssid, bssid) -> ScanResult().apply { SSID = ssid; BSSID = bssid } })
    assertEquals("{\"infos\":[{\"ssid\":\"Cafe\",\"bssid\":\"aa:aa:aa:aa:aa:aa\"}]}", page.result("wifi_android_getScannedNetworks").getJSONObject("data").toString())
  }

  @Test
  fun wifiNeedsLocationOnAndFineLocation() {
    // With only coarse permission, location on gives location_permission_not_granted, but location
    // off gives location_off, so the location-off check wins. Location is turned back on for the
    // next method.
    for (methodName in listOf("wifi_getConnectedNetwork", "wifi_android_getScannedNetworks")) {
      page.grantLocation(Manifest.permission.ACCESS_COARSE_LOCATION)
      assertEquals("location_permission_not_granted", page.errorName(methodName))
      page.locationManager.setLocationEnabled(false)
      assertEquals("location_off", page.errorName(methodName))
      page.locationManager.setLocationEnabled(true)
    }
  }

  @Test
  fun answersSimAvailability() {
    val telephonyManager = shadowOf(page.activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    telephonyManager.setSimState(TelephonyManager.SIM_STATE_ABSENT)
    // SIM_STATE_ABSENT answers false and SIM_STATE_READY answers true.
    assertEquals(false, page.result("sim_getAvailability").getJSONObject("data").getBoolean("isAvailable"))
    telephonyManager.setSimState(TelephonyManager.SIM_STATE_READY)
    assertEquals(true, page.result("sim_getAvailability").getJSONObject("data").getBoolean("isAvailable"))
  }

  @Test
  fun rejectsIosOnlyCalls() {
    for (methodName in listOf("auth_ios_signInWithApple", "googlemap_ios_initialize")) {
      // iOS-only methods are rejected at the bridge level (success false, message "not
      // implemented") rather than resolved with isSuccess false.
      val answer = page.call(methodName)
      assertEquals(false, answer.getBoolean("success"))
      assertEquals("not implemented", answer.getJSONObject("error").getString("message"))
    }
  }
}
