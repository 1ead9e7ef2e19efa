/*
 * Marker icon choices; addMarker maps each one to a bundled drawable.
 */
package io.welnovel.app.mobilenative.libs

enum class GoogleMapMarkerIconType {
  coordinate, wifi
}
