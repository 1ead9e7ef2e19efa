// Stand-in for the Google Maps SDK (com.google.android.gms.maps), a renderer fed by Google's servers. No map
// is drawn: the view holds one GoogleMap that keeps its camera, shapes, settings and my-location fix, and a
// plain my-location button.
package com.google.android.gms.maps

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMapOptions {
  var camera: CameraPosition? = null
    private set

  fun camera(camera: CameraPosition) = apply { this.camera = camera }
}

class CameraUpdate internal constructor(val cameraPosition: CameraPosition)

object CameraUpdateFactory {
  @JvmStatic
  fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate(cameraPosition)
}

fun interface OnMapReadyCallback {
  fun onMapReady(googleMap: GoogleMap)
}

interface LocationSource {
  fun activate(listener: OnLocationChangedListener)
  fun deactivate()

  fun interface OnLocationChangedListener {
    fun onLocationChanged(location: Location)
  }
}

class UiSettings internal constructor() {
  var isCompassEnabled = true
  var isIndoorLevelPickerEnabled = true
  var isMyLocationButtonEnabled = true
  var isRotateGesturesEnabled = true
  var isScrollGesturesEnabled = true
  var isTiltGesturesEnabled = true
  var isZoomGesturesEnabled = true
  var isZoomControlsEnabled = true
  private var scrollGesturesEnabledDuringRotateOrZoom = true

  fun setScrollGesturesEnabledDuringRotateOrZoom(enabled: Boolean) {
    scrollGesturesEnabledDuringRotateOrZoom = enabled
  }
}

class GoogleMap internal constructor(camera: CameraPosition?) {
  val uiSettings = UiSettings()
  var cameraPosition = camera ?: CameraPosition(LatLng(0.0, 0.0), 0f)
    private set
  val markers = mutableListOf<MarkerOptions>()
  val circles = mutableListOf<CircleOptions>()
  /** The newest fix that the location source gave while the my-location layer is on. */
  var myLocation: Location? = null
    private set
  /**
   * With no source set, no fix arrives here; the real map then uses its own built-in location
   * provider.
   */
  private var locationSource: LocationSource? = null
  internal var onMyLocationButtonClickListener: OnMyLocationButtonClickListener? = null
    private set

  /**
   * No location permission is checked here, whereas the real map throws SecurityException without
   * one.
   */
  var isMyLocationEnabled = false
    set(enabled) {
      if (enabled == field) return
      field = enabled
      if (enabled) locationSource?.activate { myLocation = it } else locationSource?.deactivate()
    }

  fun setLocationSource(source: LocationSource?) {
    if (isMyLocationEnabled) locationSource?.deactivate()
    locationSource = source
    if (isMyLocationEnabled) source?.activate { myLocation = it }
  }

  /**
   * Only keeps the options and returns nothing; the real addMarker returns a Marker.
   */
  fun addMarker(options: MarkerOptions) {
    markers += options
  }

  fun addCircle(options: CircleOptions) {
    circles += options
  }

  /**
   * Jumps to the position at once; the real map animates over time.
   */
  fun animateCamera(update: CameraUpdate) {
    cameraPosition = update.cameraPosition
  }

  fun setOnMyLocationButtonClickListener(listener: OnMyLocationButtonClickListener?) {
    onMyLocationButtonClickListener = listener
  }

  fun interface OnMyLocationButtonClickListener {
    fun onMyLocationButtonClick(): Boolean
  }
}

class MapView(context: Context, options: GoogleMapOptions) : FrameLayout(context) {
  private val map = GoogleMap(options.camera)
  private val pendingCallbacks = mutableListOf<OnMapReadyCallback>()
  private val mainHandler = Handler(Looper.getMainLooper())
  /** The last lifecycle event that reached the view: created, started, resumed, paused, stopped or destroyed. */
  var lifecycleState = "new"
    private set
  val myLocationButton = Button(context).apply {
    text = "My location"
    setOnClickListener { map.onMyLocationButtonClickListener?.onMyLocationButtonClick() }
  }

  init {
    addView(myLocationButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
  }

  fun onCreate(savedInstanceState: Bundle?) {
    lifecycleState = "created"
    pendingCallbacks.forEach { callback -> mainHandler.post { callback.onMapReady(map) } }
    pendingCallbacks.clear()
  }

  fun getMapAsync(callback: OnMapReadyCallback) {
    if (lifecycleState == "new") pendingCallbacks += callback else mainHandler.post { callback.onMapReady(map) }
  }

  fun onStart() { lifecycleState = "started" }
  fun onResume() { lifecycleState = "resumed" }
  fun onPause() { lifecycleState = "paused" }
  fun onStop() { lifecycleState = "stopped" }

  fun onDestroy() {
    lifecycleState = "destroyed"
    map.isMyLocationEnabled = false
  }
}
