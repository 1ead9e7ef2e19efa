/*
 * Bundles a map's rectangle position and size, starting coordinates and integer zoom.
 */
package io.welnovel.app.mobilenative.libs

data class GoogleMapCreateMapParams(
    val rectX: Double,
    val rectY: Double,
    val rectWidth: Double,
    val rectHeight: Double,
    val latitude: Double,
    val longitude: Double,
    val cameraZoom: Int,
)
