/*
 * Reports to the calling plugin whether the device's SIM is ready, returning an isAvailable flag
 * through succeed.
 */
package io.welnovel.app.mobilenative.libs

import android.content.Context
import android.telephony.TelephonyManager
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall

class SimLib(plugin: Plugin) : LibLike() {
    private val telephonyManager = plugin.activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    fun getAvailability(call: PluginCall) {
        // Any state other than ready, such as absent or locked, yields false.
        val isAvailable = telephonyManager.simState == TelephonyManager.SIM_STATE_READY
        succeed(
            call,
            mapOf(
                "isAvailable" to isAvailable
            )
        )
    }
}
