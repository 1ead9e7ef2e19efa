/*
 * Checks the plugin's geolocation calls against permissions, location on/off state and fixes fed
 * through the location shadow. Calls that need a fix are posted first, then a fix is delivered
 * once the plugin listens, and the answer is read afterwards. One test follows the cached current
 * fix: it is reused while fresh and replaced after a fix four minutes old.
 */
package io.welnovel.app

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeolocationJobsTest {
  private val page = WebPage.start()

  /**
   * Unwraps the resolved value down to its payload, the inner data of {isSuccess, data}.
   */
  private fun data(methodName: String) = page.result(methodName).getJSONObject("data")

  @Test
  fun answersLocationStatus() {
    page.locationManager.setLocationEnabled(false)
    assertEquals(false, data("geolocation_isLocationEnabled").getBoolean("enabled"))
    page.locationManager.setLocationEnabled(true)
    assertEquals(true, data("geolocation_isLocationEnabled").getBoolean("enabled"))
    // With no grant the status reads "undetermined". Coarse alone reads "granted" but not full
    // accuracy, which needs fine as well.
    assertEquals("undetermined", data("geolocation_isLocationAuthorized").getString("location"))
    page.grantLocation(Manifest.permission.ACCESS_COARSE_LOCATION)
    assertEquals("granted", data("geolocation_isLocationAuthorized").getString("location"))
    assertEquals(false, data("geolocation_isLocationEnabledFullAccuracy").getBoolean("enabled"))
    page.grantLocation(Manifest.permission.ACCESS_FINE_LOCATION)
    assertEquals(true, data("geolocation_isLocationEnabledFullAccuracy").getBoolean("enabled"))
  }

  @Test
  fun asksForLocationPermission() {
    val callbackId = page.post("geolocation_requestLocationAuthorization")
    // The permission request is made on the main looper, so the test runs it until the activity
    // shadow records one.
    page.runUntil { shadowOf(page.activity).lastRequestedPermission != null }
    val request = shadowOf(page.activity).lastRequestedPermission
    // Sorted because the order in which the two permissions are asked is not fixed.
    assertArrayEquals(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.sortedArray())
    page.grantLocation()
    // The shadow grant alone does not reach the plugin; the result must also be fed back to the
    // activity.
    page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
    // A posted call's raw answer nests the payload twice: data is {isSuccess, data}, and the inner
    // data is the location status.
    assertEquals("granted", page.answer(callbackId).getJSONObject("data").getJSONObject("data").getString("location"))
  }

  @Test
  fun answersTheDevicesLastFix() {
    page.grantLocation()
    page.locationManager.setLastKnownLocation(GPS, fix(35.6).apply { isMock = true })
    // isMock true shows as isMocked, and accuracy 12f prints as 12.
    assertEquals("{\"latitude\":35.6,\"longitude\":139.7,\"accuracy\":12,\"isMocked\":true}", data("geolocation_getLastUpdatedLocation").toString())
  }

  @Test
  fun cachesTheCurrentFixForThreeMinutes() {
    page.grantLocation()
    val current = page.post("geolocation_requestBestPossibleCurrentLocation")
    // The lib's warm-up and this call each wait for a fix.
    page.deliverFix(fix(35.1, ageMillis = 0), count = 2)
    assertEquals(35.1, page.answer(current).getJSONObject("data").getJSONObject("data").getDouble("latitude"), 0.0)
    page.locationManager.setLastKnownLocation(GPS, fix(35.2))
    // The cached 35.1 still wins over the newer last-known 35.2.
    assertEquals(35.1, data("geolocation_getLastUpdatedLocation").getDouble("latitude"), 0.0)

    val stale = page.post("geolocation_requestBestPossibleCurrentLocation")
    // This fix is four minutes old, past the three-minute window, so it does not renew the cache.
    page.deliverFix(fix(35.3, ageMillis = 4 * 60 * 1000))
    page.answer(stale)
    val renewed = page.post("geolocation_getLastUpdatedLocation")
    page.deliverFix(fix(35.4))
    // The next getLastUpdatedLocation waits for a fresh fix and answers 35.4, not last-known 35.2
    // or stale 35.3.
    assertEquals(35.4, page.answer(renewed).getJSONObject("data").getJSONObject("data").getDouble("latitude"), 0.0)
  }

  @Test
  fun answersLocationErrors() {
    // No permission gives permission_denied; with permission but no last-known fix,
    // location_unavailable; with location off, a current-location request gives location_off.
    assertEquals("permission_denied", page.errorName("geolocation_getLastUpdatedLocation"))
    page.grantLocation()
    assertEquals("location_unavailable", page.errorName("geolocation_getLastUpdatedLocation"))
    page.locationManager.setLocationEnabled(false)
    assertEquals("location_off", page.errorName("geolocation_requestBestPossibleCurrentLocation"))
  }
}
