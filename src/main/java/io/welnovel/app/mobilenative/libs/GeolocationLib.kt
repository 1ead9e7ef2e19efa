/*
 * Exposes device location state and location fixes to plugin calls. The system LocationManager
 * answers whether location is switched on, and the fused location client supplies the fixes. Each
 * non-null fix from getCurrentLocation or from the monitoring callback is cached together with its
 * own fix time, and _getLastUpdatedLocation reuses that cache while it is under three minutes old.
 * The underscored methods take Kotlin callbacks, while the PluginCall methods answer through
 * succeed or fail, turning a Location into a latitude, longitude, accuracy and mock-flag map and
 * an error name into its string value.
 */
package io.welnovel.app.mobilenative.libs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.util.Log
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

/**
 * Cache lifetime in milliseconds: 3 × 60 × 1000 = 180000, that is three minutes.
 */
const val LastUpdatedLocationExpiryMillis = 3 * 60 * 1000

class GeolocationLib(private val plugin: Plugin): LibLike() {
   private val fusedLocationProviderClient: FusedLocationProviderClient
   private val locationManager = plugin.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
   /**
    * Most recent fix from getCurrentLocation or the monitoring callback, and null until one
    * arrives; a result from lastLocation is never stored here.
    */
   private var lastUpdatedLocationOpt: Location? = null
   /**
    * Holds the cached fix's Location.time, not the time it was received, so the fix ages from when
    * it was made.
    */
   private var lastUpdatedLocationEpochMillisOpt: Long? = null

   init {
      // This must be assigned before the warm-up below reads it; locationManager is already set,
      // because property initializers run in declaration order before this block.
      fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(plugin.activity)
      // Warm up the cached location when it can be obtained
      if(_isLocationEnabled() && (_isFineLocationAuthorized() || _isCoarseLocationAuthorized())) {
         // The callbacks do nothing, so this call only fills the cache for later reads and drops
         // any failure.
         _requestBestPossibleCurrentLocation({}, { _, _ -> })
      }
   }

   fun _isLocationEnabled(): Boolean {
      // API 28 added a single location switch; on earlier versions location counts as on if either
      // the network or the GPS provider is enabled.
      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         locationManager.isLocationEnabled
      } else {
         locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
      }
   }

   fun _isFineLocationAuthorized(): Boolean {
      // Below API 23 permissions are granted at install, so this returns true without checking.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || plugin.activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
   }

   fun _isCoarseLocationAuthorized(): Boolean {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || plugin.activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
   }

   fun _getLastUpdatedLocation(
      onSuccess: (Location) -> Unit,
      onFailure: (GeolocationLocationErrorName, Exception?) -> Unit
   ) {
      // Local copies let the null checks below smart-cast, because the mutable fields could change
      // between the check and the use.
      val lastUpdatedLocationOpt = this.lastUpdatedLocationOpt
      val lastUpdatedLocationEpochMillisOpt = this.lastUpdatedLocationEpochMillisOpt
      // With no cached fix, the fused client's last known location is returned as it is and not
      // cached, and a null result is reported as LocationUnavailable.
      if (lastUpdatedLocationOpt == null) {
         fusedLocationProviderClient.lastLocation
            .addOnSuccessListener {
               Log.d("GeolocationLib", "_getLastUpdatedLocation returns with lastLocation (${it})")
               if (it != null) {
                  onSuccess(it)
               } else {
                  onFailure(GeolocationLocationErrorName.LocationUnavailable, null)
               }
            }
            .addOnFailureListener {
               Log.d("GeolocationLib", "_getLastUpdatedLocation returns with exception (${it})")
               onFailure(getGeolocationLocationErrorNameFrom(it), it)
            }
      } else if (lastUpdatedLocationEpochMillisOpt != null && lastUpdatedLocationEpochMillisOpt > (System.currentTimeMillis() - LastUpdatedLocationExpiryMillis)) {
         // The cache counts as fresh when its fix time is inside the window: with now at 1,000,000
         // and a fix at 900,000, 900,000 > 820,000, so the cached fix is returned, while a fix at
         // 800,000 would fall through to a new request.
         Log.d("GeolocationLib", "getLastUpdatedLocation returns with locationJsObject (${lastUpdatedLocationOpt})")
         onSuccess(lastUpdatedLocationOpt)
      } else {
         Log.d("GeolocationLib", "getLastUpdatedLocation will request for current location update")
         // A stale cache, or one with no time, triggers a new high-accuracy fix, which refreshes
         // the cache on success.
         val source = CancellationTokenSource()
         val token = source.token
         fusedLocationProviderClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, token)
            .addOnSuccessListener {
               if (it != null) {
                  this.lastUpdatedLocationOpt = it
                  this.lastUpdatedLocationEpochMillisOpt = it.time
                  onSuccess(it)
               } else {
                  onFailure(GeolocationLocationErrorName.LocationUnavailable, null)
               }
            }
            .addOnFailureListener {
               onFailure(getGeolocationLocationErrorNameFrom(it), it)
            }
      }
   }

   /**
    * Asks for a new high-accuracy fix whatever the cache holds, stores a non-null result with its
    * fix time, and reports a null result as LocationUnavailable.
    */
   fun _requestBestPossibleCurrentLocation(onSuccess: (Location) -> Unit, onFailure: (GeolocationLocationErrorName, Exception?) -> Unit) {
      val source = CancellationTokenSource()
      val token = source.token
      fusedLocationProviderClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, token)
         .addOnSuccessListener {
            if (it != null) {
               this.lastUpdatedLocationOpt = it
               this.lastUpdatedLocationEpochMillisOpt = it.time
               onSuccess(it)
            } else {
               onFailure(GeolocationLocationErrorName.LocationUnavailable, null)
            }
         }
         .addOnFailureListener {
            onFailure(getGeolocationLocationErrorNameFrom(it), it)
         }
   }

   /**
    * Starts continuous high-accuracy updates at the given intervals in milliseconds, delivered on
    * the main looper; updates continue until the caller invokes the returned function, which
    * removes this callback.
    */
   fun _monitorLocationChangesForGoogleMap(interval: Long, fastestInterval: Long, onSuccess: (Location) -> Unit): () -> Unit {
      val request = LocationRequest.create()
         .setInterval(interval)
         .setFastestInterval(fastestInterval)
         .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
      val callback = object: LocationCallback() {
         override fun onLocationResult(locationResult: LocationResult) {
            val location = locationResult.lastLocation
            // A batch whose last location is non-null refreshes the cache; a batch without one is
            // skipped and onSuccess is not called.
            if (location != null) {
               lastUpdatedLocationOpt = location
               lastUpdatedLocationEpochMillisOpt = location.time
               onSuccess(locationResult.locations.last())
            }
         }
      }
      fusedLocationProviderClient.requestLocationUpdates(request, callback, plugin.context.mainLooper)
      return {
         Log.d("GeolocationLib", "call fusedLocationProviderClient.removeLocationUpdates")
         fusedLocationProviderClient.removeLocationUpdates(callback)
      }
   }

   fun isLocationEnabled(call: PluginCall) {
      // Same check as _isLocationEnabled, reported under the enabled key.
      val enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         locationManager.isLocationEnabled
      } else {
         locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
      }
      succeed(call, mapOf("enabled" to enabled))
   }

   fun isLocationEnabledFullAccuracy(call: PluginCall) {
      // Full accuracy means precise location is granted; a coarse-only grant reads as false.
      val enabled = _isFineLocationAuthorized()
      succeed(call, mapOf("enabled" to enabled))
   }

   fun isLocationAuthorized(call: PluginCall) {
      // A fine or a coarse grant reads as granted and anything else as undetermined, so this
      // method never reports Denied.
      val locationPermission = if (_isFineLocationAuthorized() || _isCoarseLocationAuthorized()) GeolocationLocationPermission.Granted else GeolocationLocationPermission.Undetermined
      succeed(call, mapOf("location" to locationPermission.value))
   }

   fun requestLocationAuthorization_callback(call: PluginCall) {
      // Same fine-or-coarse rule as isLocationAuthorized, reported under the location key.
      val locationPermission = if (_isFineLocationAuthorized() || _isCoarseLocationAuthorized()) GeolocationLocationPermission.Granted else GeolocationLocationPermission.Undetermined
      succeed(call, mapOf("location" to locationPermission.value))
   }

   fun getLastUpdatedLocation(call: PluginCall) {
      // The failure message falls back from message to localized message to an empty string, so a
      // null exception, as with LocationUnavailable, gives an empty message.
      _getLastUpdatedLocation({
         succeed(call, getLocationJsObjectFrom(it))
      }, {name, exception ->
         fail(call, name.value, exception?.message ?: exception?.localizedMessage ?: "")
      })
   }

   fun requestBestPossibleCurrentLocation(call: PluginCall) {
      _requestBestPossibleCurrentLocation({
         succeed(call, getLocationJsObjectFrom(it))
      }, {name, exception ->
         fail(call, name.value, exception?.message ?: exception?.localizedMessage ?: "")
      })
   }

   /**
    * isMocked tells whether the fix came from a mock provider.
    */
   private fun getLocationJsObjectFrom(location: Location): Map<String, Any> {
      return mapOf(
         "latitude" to location.latitude,
         "longitude" to location.longitude,
         "accuracy" to location.accuracy,
         "isMocked" to location.isFromMockProvider
      )
   }

   private fun getGeolocationLocationErrorNameFrom(exception: Exception): GeolocationLocationErrorName {
      // The exception is not read; the name follows current state, and location off is checked
      // before permission, so a device with location off and no permission reports LocationOff.
      return if (!_isLocationEnabled()) {
         GeolocationLocationErrorName.LocationOff
      } else {
         if (!_isFineLocationAuthorized() && !_isCoarseLocationAuthorized()) {
            GeolocationLocationErrorName.PermissionDenied
         } else {
            GeolocationLocationErrorName.Unknown
         }
      }
   }
}
