/*
 * Base for plugin libraries, with helpers that resolve a Capacitor call in one envelope shape:
 * isSuccess plus data or error.
 */
package io.welnovel.app.mobilenative.libs

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.json.JSONObject

abstract class LibLike {
  fun succeedVoid(call: PluginCall) {
    call.resolve()
  }

  fun succeed(call: PluginCall, jsObject: Map<String, Any>) {
    call.resolve(
      JSObject()
        .put("isSuccess", true)
        .put("data", JSONObject(jsObject))
    )
  }

  /**
   * Failures also resolve rather than reject, so callers check isSuccess and read error.name and
   * error.description.
   */
  fun fail(call: PluginCall, name: String, description: String) {
    call.resolve(
      JSObject()
        .put("isSuccess", false)
        .put(
          "error",
          JSObject()
            .put("name", name)
            .put("description", description)
        )
    )
  }
}
