/*
 * Embeds a native Google MapView over the Capacitor web view and wires the map's my-location layer
 * to GeolocationLib. createMap must run first. It positions the view from a rectangle given in dp,
 * and stores googleMap only once the map is ready. Until then, addMarker, addCircle and the button
 * listener skip their map work, but marker and circle still resolve their calls. Listener methods
 * keep their calls alive in lists that location fixes and button taps resolve repeatedly.
 * destroyMap releases these calls and removes the view; all view work goes through runOnUiThread.
 */
package io.welnovel.app.mobilenative.libs

import android.graphics.Color
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import io.welnovel.app.mobilenative.R

@Suppress("FieldCanBeLocal")
class GoogleMapLib(private val plugin: Plugin, private val geolocationLib: GeolocationLib) : LibLike() {
  /**
   * Set on the UI thread by createMap and cleared by destroyMap, so it is null outside that span.
   */
  var googleMapView: MapView? = null
  /**
   * Id of the wrapping FrameLayout; showMap and destroyMap look the wrapper up by it, and a null
   * id makes both skip their view work.
   */
  private var googleMapViewParentId: Int? = null
  /**
   * Assigned only in the getMapAsync callback, so it stays null for a while after createMap
   * returns.
   */
  private var googleMap: GoogleMap? = null
  /**
   * Zoom used when recentring on a button tap; createMap with cameraZoom 15 makes every tap
   * animate to zoom 15.
   */
  private var initialCameraZoom: Int = DEFAULT_CAMERA_ZOOM
  /**
   * Each add builds a new immutable list, so a forEach already running keeps iterating the old
   * one.
   */
  private var myLocationChangeListenerCalls: List<PluginCall> = listOf<PluginCall>()
  private var myLocationButtonTapListenerCalls: List<PluginCall> = listOf<PluginCall>()
  /**
   * Listener the map hands to the location source on activation; button-tap fixes are pushed into
   * it too, so the my-location dot follows the camera.
   */
  private var customLocationSourceOnLocationChangedListener: LocationSource.OnLocationChangedListener? = null

  // Converts density-independent pixels to physical pixels, rounded to the nearest pixel.
  private fun toScaledPixels(x: Double) = (x * plugin.activity.resources.displayMetrics.density + 0.5f).toInt()

  /**
   * Records the zoom, then builds the view on the UI thread; the call succeeds only after the
   * async map is configured.
   */
  fun createMap(call: PluginCall, params: GoogleMapCreateMapParams) {
    initialCameraZoom = params.cameraZoom

    plugin.activity.runOnUiThread {
      val cameraPosition = CameraPosition.Builder()
        .target(LatLng(params.latitude, params.longitude))
        .zoom(params.cameraZoom.toFloat())
        .build()
      googleMapView = MapView(plugin.activity, GoogleMapOptions().camera(cameraPosition))
      // Worked example: a width of 100.3 dp at density 2.0 gives 200.6 + 0.5 = 201.1, truncated to
      // 201 px.
      val googleMapViewLayoutParams = FrameLayout.LayoutParams(
        toScaledPixels(params.rectWidth),
        toScaledPixels(params.rectHeight)
      )
      googleMapViewLayoutParams.leftMargin = toScaledPixels(params.rectX)
      googleMapViewLayoutParams.topMargin = toScaledPixels(params.rectY)
      googleMapView!!.layoutParams = googleMapViewLayoutParams
      val googleMapFrameLayout = FrameLayout(plugin.activity)
      googleMapViewParentId = View.generateViewId()
      googleMapFrameLayout.id = googleMapViewParentId!!
      googleMapFrameLayout.addView(googleMapView)
      (plugin.bridge.webView.parent as ViewGroup).addView(googleMapFrameLayout)
      // A bare MapView needs its lifecycle forwarded by hand, starting with onCreate before use;
      // null means no saved state.
      googleMapView!!.onCreate(null)
      googleMapView!!.onStart()
      // Runs later on the main thread; storing googleMap and succeeding here lets the caller wait
      // for readiness.
      googleMapView!!.getMapAsync { googleMap ->
        googleMap.uiSettings.setScrollGesturesEnabledDuringRotateOrZoom(false)
        googleMap.uiSettings.isCompassEnabled = false
        googleMap.uiSettings.isIndoorLevelPickerEnabled = false
        googleMap.uiSettings.isMyLocationButtonEnabled = true
        googleMap.uiSettings.isRotateGesturesEnabled = false
        googleMap.uiSettings.isScrollGesturesEnabled = true
        googleMap.uiSettings.isTiltGesturesEnabled = false
        googleMap.uiSettings.isZoomGesturesEnabled = true
        googleMap.uiSettings.isZoomControlsEnabled = false
        // Shared between activate and deactivate so the monitoring started in one can be stopped
        // in the other; null until activate runs.
        var stopLocationMonitoringForGoogleMap: (() -> Unit)? = null
        // Feeds the map's my-location layer from GeolocationLib instead of the default provider.
        googleMap.setLocationSource(object : LocationSource {
          // Sends the last known fix first so the dot appears at once, then subscribes to periodic
          // updates; errors from the last-location lookup are ignored.
          override fun activate(listener: LocationSource.OnLocationChangedListener) {
            customLocationSourceOnLocationChangedListener = listener
            geolocationLib._getLastUpdatedLocation(
              { location -> activateOnLocationUpdate(listener, this@GoogleMapLib, location) },
              { _, _ -> }
            )
            stopLocationMonitoringForGoogleMap = geolocationLib._monitorLocationChangesForGoogleMap(
              LOCATION_UPDATE_INTERVAL,
              LOCATION_UPDATE_FASTEST_INTERVAL,
              { location -> activateOnLocationUpdate(listener, this@GoogleMapLib, location) }
            )
          }

          // Each fix reaches the map first, then every registered change-listener call as
          // latitude, longitude and accuracy.
          private fun activateOnLocationUpdate(
            listener: LocationSource.OnLocationChangedListener,
            googleMapLib: GoogleMapLib,
            location: Location
          ) {
            listener.onLocationChanged(location)
            googleMapLib.myLocationChangeListenerCalls.forEach {
              googleMapLib.succeed(
                it, mapOf(
                  "latitude" to location.latitude,
                  "longitude" to location.longitude,
                  "accuracy" to location.accuracy
                )
              )
            }
          }

          override fun deactivate() {
            stopLocationMonitoringForGoogleMap?.invoke()
          }
        })
        // Enabled after setLocationSource, so activation goes to the custom source rather than the
        // default provider.
        googleMap.isMyLocationEnabled = true
        this.googleMap = googleMap
        succeed(call, mapOf())
      }
    }
  }

  /**
   * INVISIBLE keeps the wrapper's layout space; the call succeeds even when no map exists.
   */
  fun showMap(call: PluginCall, params: GoogleMapShowMapParams) {
    plugin.activity.runOnUiThread {
      if (googleMapViewParentId != null) {
        val googleMapViewParent =
          (plugin.bridge.webView.parent as ViewGroup).findViewById<View>(googleMapViewParentId!!)
        googleMapViewParent.visibility = if (params.show) View.VISIBLE else View.INVISIBLE
      }
      succeed(call, mapOf())
    }
  }

  fun addMarker(call: PluginCall, params: GoogleMapAddMarkerParams) {
    plugin.activity.runOnUiThread {
      val markerOptions = MarkerOptions()
      markerOptions.position(LatLng(params.latitude, params.longitude))
      // Exhaustive over both icon types, so every marker gets a bundled drawable.
      when(params.iconType) {
        GoogleMapMarkerIconType.coordinate -> markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.coordinate_marker))
        GoogleMapMarkerIconType.wifi -> markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.wifi_marker))
      }
      googleMap?.addMarker(markerOptions)
      succeed(call, mapOf())
    }
  }

  /**
   * Colour channels come as [r, g, b, a], with alpha as a fraction; [255, 0, 0, 0.5] gives
   * argb(127, 255, 0, 0), since 127.5 is truncated.
   */
  fun addCircle(call: PluginCall, params: GoogleMapAddCircleParams) {
    plugin.activity.runOnUiThread {
      val circleOptions = CircleOptions()
      circleOptions.center(LatLng(params.latitude, params.longitude))
      circleOptions.radius(params.radius)
      circleOptions.fillColor(
        Color.argb(
          (params.fillColorRGBA[3] * 255).toInt(),
          params.fillColorRGBA[0].toInt(),
          params.fillColorRGBA[1].toInt(),
          params.fillColorRGBA[2].toInt()
        )
      )
      // A transparent stroke draws no outline.
      circleOptions.strokeColor(Color.TRANSPARENT)
      googleMap?.addCircle(circleOptions)
      succeed(call, mapOf())
    }
  }

  /**
   * Touches no map state, so it can be called before createMap; location fixes resolve the kept
   * call again and again.
   */
  fun addMyLocationChangeListener(call: PluginCall) {
    call.setKeepAlive(true)
    myLocationChangeListenerCalls = myLocationChangeListenerCalls + call
  }

  /**
   * Each call replaces the map's single button listener, so only the newest call gets tap results,
   * though all are kept for release.
   */
  fun addMyLocationButtonTapListener(call: PluginCall) {
    call.setKeepAlive(true)
    myLocationButtonTapListenerCalls += call

    plugin.activity.runOnUiThread {
      googleMap?.setOnMyLocationButtonClickListener {
        // The last known fix moves the camera at once, then a fresh best-possible fix moves it
        // again; errors from both are ignored.
        geolocationLib._getLastUpdatedLocation(
          { location -> onMyLocationButtonTapLocationUpdate(this, location) },
          { _, _ -> }
        )
        geolocationLib._requestBestPossibleCurrentLocation(
          { location -> onMyLocationButtonTapLocationUpdate(this, location) },
          { _, _ -> }
        )
        succeed(call, mapOf())
        // Returning true consumes the tap, so the map's own recentring does not run.
        true
      }
    }
  }

  /**
   * Recentres at the initial zoom, not the current one, so a zoomed-out user is brought back in.
   */
  private fun onMyLocationButtonTapLocationUpdate(googleMapLib: GoogleMapLib, location: Location) {
    googleMapLib.customLocationSourceOnLocationChangedListener?.onLocationChanged(location)
    val cameraPosition = CameraPosition.builder()
      .target(LatLng(location.latitude, location.longitude))
      .zoom(googleMapLib.initialCameraZoom.toFloat())
      .build()
    googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
  }

  /**
   * Releases the kept-alive calls before leaving for the UI thread, then tears the view down
   * there.
   */
  fun destroyMap(call: PluginCall) {
    myLocationChangeListenerCalls.forEach { myCall -> plugin.bridge.releaseCall(myCall) }
    myLocationChangeListenerCalls = listOf()
    myLocationButtonTapListenerCalls.forEach { myCall -> plugin.bridge.releaseCall(myCall) }
    myLocationButtonTapListenerCalls = listOf()
    customLocationSourceOnLocationChangedListener = null
    plugin.activity.runOnUiThread {
      if (googleMapViewParentId != null) {
        val googleMapViewParent = plugin.bridge.webView.parent as ViewGroup
        val googleMapViewParentView = googleMapViewParent.findViewById<View>(googleMapViewParentId!!)
        // removeViewInLayout detaches the wrapper without requesting a new layout pass.
        googleMapViewParent.removeViewInLayout(googleMapViewParentView)
        // Turning the my-location layer off deactivates the location source, which stops its
        // updates; the MapView is then taken down the way its activity would.
        googleMap?.isMyLocationEnabled = false
        googleMapView?.onPause()
        googleMapView?.onStop()
        googleMapView?.onDestroy()
        // Clearing the id makes later showMap and destroyMap calls skip their view work.
        googleMapViewParentId = null
        googleMapView = null
        googleMap = null
      }
      succeed(call, mapOf())
    }
  }
}
