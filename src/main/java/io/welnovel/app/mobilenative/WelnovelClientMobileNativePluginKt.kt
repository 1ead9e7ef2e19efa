/*
 * Holds the permission alias shared by the plugin annotation and its permission request.
 */
@file:JvmName("WelnovelClientMobileNativePluginKt")

package io.welnovel.app.mobilenative

const val LOCATION_PERMISSION = "location"
