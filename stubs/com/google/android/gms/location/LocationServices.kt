// Stand-in for Google Play services' fused location provider (com.google.android.gms.location), which
// only talks to the Google Play services app. This one does the work on the platform's LocationManager.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

/**
 * Only high accuracy is defined here, unlike the real Priority constants.
 */
object Priority {
  const val PRIORITY_HIGH_ACCURACY = 100
}

object LocationServices {
  @JvmStatic
  fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class LocationRequest private constructor() {
  var interval = 0L
    private set
  var fastestInterval = 0L
    private set
  /**
   * The real LocationRequest.create defaults to balanced power accuracy, not high accuracy.
   */
  var priority = Priority.PRIORITY_HIGH_ACCURACY
    private set

  fun setInterval(millis: Long) = apply { interval = millis }
  fun setFastestInterval(millis: Long) = apply { fastestInterval = millis }
  fun setPriority(priority: Int) = apply { this.priority = priority }

  companion object {
    @JvmStatic
    fun create() = LocationRequest()
  }
}

class LocationResult(val locations: List<Location>) {
  val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
  open fun onLocationResult(locationResult: LocationResult) {}
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
  private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private val listeners = HashMap<LocationCallback, LocationListener>()

  /** The newest last-known fix of the enabled providers, or null. */
  val lastLocation: Task<Location>
    get() = checkPermission() ?: Tasks.forResult(
      locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    )

  /** One fresh fix from the provider that the priority names. */
  fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location> {
    checkPermission<Location>()?.let { return it }
    val provider = providerFor(priority) ?: return Tasks.forException(IllegalStateException("no location provider is enabled"))
    val source = TaskCompletionSource<Location>(token)
    val listener = LocationListener { source.trySetResult(it) }
    @Suppress("DEPRECATION")
    locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
    return source.task
  }

  fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
    checkPermission<Void>()?.let { return it }
    val provider = providerFor(request.priority) ?: return Tasks.forException(IllegalStateException("no location provider is enabled"))
    val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
    listeners.put(callback, listener)?.let { locationManager.removeUpdates(it) }
    // fastestInterval is ignored here, unlike the fused client, which uses it.
    locationManager.requestLocationUpdates(provider, request.interval, 0f, listener, looper)
    return Tasks.forResult(null)
  }

  fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
    listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    return Tasks.forResult(null)
  }

  /** High accuracy asks GPS, else the network provider; null when the one it may use is off. */
  private fun providerFor(priority: Int): String? =
    listOfNotNull(LocationManager.GPS_PROVIDER.takeIf { priority == Priority.PRIORITY_HIGH_ACCURACY }, LocationManager.NETWORK_PROVIDER)
      .firstOrNull { locationManager.isProviderEnabled(it) }

  /** A failed task when neither location permission is held, as the real client's SecurityException. */
  private fun <T> checkPermission(): Task<T>? =
    if (listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) null
    else Tasks.forException(SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission"))
}
