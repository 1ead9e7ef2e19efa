/*
 * Bundles a circle's center coordinates, radius and fill color values.
 */
package io.welnovel.app.mobilenative.libs

data class GoogleMapAddCircleParams(
    val latitude: Double,
    val longitude: Double,
    val radius: Double,
    val fillColorRGBA: List<Double>,
)
