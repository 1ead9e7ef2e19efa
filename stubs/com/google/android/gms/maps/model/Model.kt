// Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model): plain values that
// the map stand-in keeps. The real SDK renders them with tiles from Google's servers; nothing is drawn here.
package com.google.android.gms.maps.model

import androidx.annotation.DrawableRes

/**
 * This stub keeps latitude and longitude exactly as passed, unlike the Maps SDK's LatLng, which
 * clamps latitude to -90..90 and wraps longitude into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class BitmapDescriptor internal constructor(@DrawableRes val resourceId: Int)

object BitmapDescriptorFactory {
  @JvmStatic
  fun fromResource(@DrawableRes resourceId: Int) = BitmapDescriptor(resourceId)
}

data class CameraPosition(val target: LatLng, val zoom: Float) {
  class Builder {
    private var target = LatLng(0.0, 0.0)
    private var zoom = 0f

    fun target(target: LatLng) = apply { this.target = target }
    fun zoom(zoom: Float) = apply { this.zoom = zoom }
    fun build() = CameraPosition(target, zoom)
  }

  companion object {
    @JvmStatic
    fun builder() = Builder()
  }
}

class MarkerOptions {
  var position: LatLng? = null
    private set
  var icon: BitmapDescriptor? = null
    private set

  fun position(position: LatLng) = apply { this.position = position }
  fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
}

class CircleOptions {
  var center: LatLng? = null
    private set
  var radius = 0.0
    private set
  var fillColor = 0
    private set
  var strokeColor = 0xFF000000.toInt()
    private set

  fun center(center: LatLng) = apply { this.center = center }
  fun radius(radius: Double) = apply { this.radius = radius }
  fun fillColor(color: Int) = apply { fillColor = color }
  fun strokeColor(color: Int) = apply { strokeColor = color }
}
