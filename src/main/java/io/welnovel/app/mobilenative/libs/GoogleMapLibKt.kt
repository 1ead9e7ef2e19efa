/*
 * Location update intervals and the default camera zoom, shared by GoogleMapLib.
 */
@file:JvmName("GoogleMapLibKt")

package io.welnovel.app.mobilenative.libs

val LOCATION_UPDATE_INTERVAL = 500L

val LOCATION_UPDATE_FASTEST_INTERVAL = 300L

val DEFAULT_CAMERA_ZOOM = 17
