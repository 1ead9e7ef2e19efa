/*
 * Test helpers that set device location state through Robolectric's shadows: GPS fixes of a chosen
 * age, location permission grants, and fix delivery timed to the plugin's listeners.
 */
package io.welnovel.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

// Device state that the jobs read, set through Robolectric's shadows.

const val GPS = LocationManager.GPS_PROVIDER

/**
 * Both clocks go back by ageMillis, so an age check on either clock agrees: ageMillis 2000 gives
 * time now minus 2000 and elapsedRealtimeNanos minus 2_000_000_000.
 */
fun fix(latitude: Double, ageMillis: Long = 0) = Location(GPS).apply {
  this.latitude = latitude
  longitude = 139.7
  accuracy = 12f
  time = System.currentTimeMillis() - ageMillis
  elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMillis * 1_000_000
}

fun WebPage.grantLocation(vararg permissions: String = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) =
  shadowOf(activity.application).grantPermissions(*permissions)

val WebPage.locationManager get() = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

/** Sends a fix once the plugin waits for count GPS requests. */
fun WebPage.deliverFix(location: Location, count: Int = 1) {
  // With too few GPS listeners registered, the simulated fix would reach none of the expected
  // requests, so this runs the looper until count are waiting.
  runUntil { locationManager.getLocationUpdateListeners(GPS).size >= count }
  locationManager.simulateLocation(location)
}
