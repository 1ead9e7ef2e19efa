/*
 * Sets up Datadog reporting for the native Android side: initialize builds credentials from the
 * caller's client token and a dev or prod environment name, then starts the SDK on the plugin's
 * activity with tracking consent granted.
 */
package io.welnovel.app.mobilenative.libs

import android.util.Log
import com.datadog.android.Datadog
import com.datadog.android.DatadogSite
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.privacy.TrackingConsent
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall

class NativeLogLib(private val plugin: Plugin) : LibLike() {
    fun initialize(call: PluginCall, params: NativeLogInitializeParams) {
        val environment = if (params.is_dev) "dev" else "prod"
        val credentials = Credentials(params.client_token, environment, "", null, "client_mobile_native_android")
        val configuration =
            Configuration.Builder(true, false, true, false).useSite(DatadogSite.US1).build()
        Datadog.initialize(plugin.activity, credentials, configuration, TrackingConsent.GRANTED)
        // Only warnings and more severe internal SDK messages reach logcat.
        Datadog.setVerbosity(Log.WARN)
    }
}
