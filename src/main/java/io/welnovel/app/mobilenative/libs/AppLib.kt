/*
 * Opens either this app's system settings page or the device location settings from a plugin call,
 * then passes the call to succeedVoid straight after starting the screen, without waiting for the
 * user to return.
 */
package io.welnovel.app.mobilenative.libs

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall

class AppLib(private val plugin: Plugin): LibLike() {

   fun openAppSettings(call: PluginCall) {
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
      // A package URI built from the plugin's appId selects this app's own details page.
      val uri: Uri = Uri.fromParts("package", plugin.appId, null)
      intent.data = uri
      plugin.activity.startActivity(intent)
      succeedVoid(call)
   }

   fun android_openLocationSettings(call: PluginCall) {
      val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
      plugin.activity.startActivity(intent)
      succeedVoid(call)
   }
}
