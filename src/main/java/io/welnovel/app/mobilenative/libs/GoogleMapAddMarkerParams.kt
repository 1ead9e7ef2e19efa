/*
 * Bundles a marker's latitude, longitude and GoogleMapMarkerIconType choice.
 */
package io.welnovel.app.mobilenative.libs

data class GoogleMapAddMarkerParams(
    val latitude: Double,
    val longitude: Double,
    val iconType: GoogleMapMarkerIconType,
)
