/*
 * Bridges JavaScript calls from the Capacitor WebView to native helper libraries for logging, app
 * settings, HTTP, location, Google Maps, Wi-Fi and SIM. Each plugin method turns the call's JSON
 * data into a parameter object, either through Gson or field by field, and passes the call and the
 * parameters to a helper that answers the call. Helpers are built the first time they are used,
 * and the geolocation helper is shared with the map and Wi-Fi helpers. Location permission goes
 * through Capacitor's alias mechanism, and the result comes back through a callback that Capacitor
 * finds by its method name.
 */
package io.welnovel.app.mobilenative

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.gson.Gson
import io.welnovel.app.mobilenative.libs.AppLib
import io.welnovel.app.mobilenative.libs.GeolocationLib
import io.welnovel.app.mobilenative.libs.GoogleMapAddCircleParams
import io.welnovel.app.mobilenative.libs.GoogleMapAddMarkerParams
import io.welnovel.app.mobilenative.libs.GoogleMapCreateMapParams
import io.welnovel.app.mobilenative.libs.GoogleMapLib
import io.welnovel.app.mobilenative.libs.GoogleMapShowMapParams
import io.welnovel.app.mobilenative.libs.HttpLib
import io.welnovel.app.mobilenative.libs.HttpMethod
import io.welnovel.app.mobilenative.libs.HttpRequestParams
import io.welnovel.app.mobilenative.libs.HttpUploadFileParams
import io.welnovel.app.mobilenative.libs.JsonBody
import io.welnovel.app.mobilenative.libs.NativeLogInitializeParams
import io.welnovel.app.mobilenative.libs.NativeLogLib
import io.welnovel.app.mobilenative.libs.SimLib
import io.welnovel.app.mobilenative.libs.WifiLib
import org.json.JSONObject

@CapacitorPlugin(name = "WelnovelClientMobileNative", permissions = [
  Permission(alias = LOCATION_PERMISSION, strings = ["android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"])
])
class WelnovelClientMobileNativePlugin: Plugin() {
    private val nativeLog: NativeLogLib by lazy { NativeLogLib(this) }
    private val app: AppLib by lazy { AppLib(this) }
    private val http: HttpLib by lazy { HttpLib() }
    private val geolocation: GeolocationLib by lazy { GeolocationLib(this) }
    /**
     * This is kept as an explicit Lazy rather than a delegate so the lifecycle hooks can call
     * isInitialized() and forward events without building the map helper just for that.
     */
    private val googleMapLazy: Lazy<GoogleMapLib> = lazy { GoogleMapLib(this, geolocation) }
    private val wifi: WifiLib by lazy { WifiLib(this, geolocation) }
    private val sim: SimLib by lazy { SimLib(this) }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    fun nativelog_initialize(call: PluginCall) {
        // Gson maps the whole call payload onto the parameter class by field name.
        val params = Gson().fromJson(call.data.toString(), NativeLogInitializeParams::class.java)
        nativeLog.initialize(call, params)
    }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    fun app_openAppSettings(call: PluginCall) = app.openAppSettings(call)

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    fun app_android_openLocationSettings(call: PluginCall) = app.android_openLocationSettings(call)

    @PluginMethod
    fun auth_ios_signInWithApple(call: PluginCall) = call.unimplemented()

    @PluginMethod
    fun http_request(call: PluginCall) {
      // The keys url, method, headers and timeoutSeconds must all be present: the !! operators
      // throw when a getter returns null, and getJSONObject throws when headers is absent. The
      // method string must match an HttpMethod constant name exactly, because valueOf throws on
      // anything else.
      val data = call.data
      val body = data.parseJsonBody()
      val params = HttpRequestParams(
        data.getString("url")!!,
        HttpMethod.valueOf(data.getString("method")!!),
        Gson().fromJson(data.getJSONObject("headers").toString(), HashMap<String, String>().javaClass),
        body,
        data.getInteger("timeoutSeconds")!!,
      )
      http.request(call, params)
    }

    /**
     * Accepts either a JSON object or a JSON array under jsonBody and wraps it in the matching
     * JsonBody case. Each also block returns from this function, so the object check wins, and the
     * array check runs only when jsonBody is not an object. If jsonBody is missing or is a
     * primitive, the payload is logged and an empty object is sent instead. For example,
     * {"jsonBody":[1,2]} yields JsonBody.Array, and {} yields an empty JsonBody.Object.
     */
    private fun JSObject.parseJsonBody(): JsonBody {
      optJSONObject("jsonBody")?.also { return JsonBody.Object(it) }
      optJSONArray("jsonBody")?.also { return JsonBody.Array(it) }
      Log.e("http_request", "json body is unknown type: ${this}")
      return JsonBody.Object(JSONObject())
    }

    @PluginMethod
    fun http_uploadFile(call: PluginCall) {
      val params = Gson().fromJson(call.data.toString(), HttpUploadFileParams::class.java)
      http.uploadFile(call, params)
    }

    @PluginMethod
    fun geolocation_isLocationEnabled(call: PluginCall) = geolocation.isLocationEnabled(call)

    @PluginMethod
    fun geolocation_isLocationEnabledFullAccuracy(call: PluginCall) = geolocation.isLocationEnabledFullAccuracy(call)

    @PluginMethod
    fun geolocation_isLocationAuthorized(call: PluginCall) = geolocation.isLocationAuthorized(call)

    @PluginMethod
    fun geolocation_requestLocationAuthorization(call: PluginCall) = requestPermissionForAlias(LOCATION_PERMISSION, call, "_geolocation_requestLocationAuthorization_callback")

    @PermissionCallback
    private fun _geolocation_requestLocationAuthorization_callback(call: PluginCall) = geolocation.requestLocationAuthorization_callback(call)

    @PluginMethod
    fun geolocation_getLastUpdatedLocation(call: PluginCall) = geolocation.getLastUpdatedLocation(call)

    @PluginMethod
    fun geolocation_requestBestPossibleCurrentLocation(call: PluginCall) = geolocation.requestBestPossibleCurrentLocation(call)

    @PluginMethod
    fun googlemap_ios_initialize(call: PluginCall) = call.unimplemented()

    @PluginMethod
    fun googlemap_createMap(call: PluginCall) {
      googleMapLazy.value.createMap(
        call,
        Gson().fromJson(call.data.toString(), GoogleMapCreateMapParams::class.java)
      )
    }

    @PluginMethod
    fun googlemap_showMap(call: PluginCall) {
      googleMapLazy.value.showMap(
        call,
        Gson().fromJson(call.data.toString(), GoogleMapShowMapParams::class.java)
      )
    }

    @PluginMethod
    fun googlemap_addMarker(call: PluginCall) {
      googleMapLazy.value.addMarker(
        call,
        Gson().fromJson(call.data.toString(), GoogleMapAddMarkerParams::class.java)
      )
    }

    @PluginMethod
    fun googlemap_addCircle(call: PluginCall) {
      googleMapLazy.value.addCircle(
        call,
        Gson().fromJson(call.data.toString(), GoogleMapAddCircleParams::class.java)
      )
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    fun googlemap_addMyLocationChangeListener(call: PluginCall) = googleMapLazy.value.addMyLocationChangeListener(call)

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    fun googlemap_addMyLocationButtonTapListener(call: PluginCall) = googleMapLazy.value.addMyLocationButtonTapListener(call)

    @PluginMethod
    fun googlemap_destroyMap(call: PluginCall) = googleMapLazy.value.destroyMap(call)

    @PluginMethod
    fun wifi_getConnectedNetwork(call: PluginCall) = wifi.wifi_getConnectedNetwork(call)

    @PluginMethod
    fun wifi_android_getScannedNetworks(call: PluginCall) = wifi.wifi_android_getScannedNetworks(call)

    @PluginMethod
    fun sim_getAvailability(call: PluginCall) = sim.getAvailability(call)

    // Google Map lifecycle events

    override fun handleOnStart() {
      // The map view needs the host lifecycle forwarded to it. Each hook first runs the base
      // handler, then forwards only when the map helper exists and currently holds a view.
      super.handleOnStart()
      if (googleMapLazy.isInitialized()) googleMapLazy.value.googleMapView?.onStart()
    }

    override fun handleOnResume() {
      super.handleOnResume()
      if (googleMapLazy.isInitialized()) googleMapLazy.value.googleMapView?.onResume()
    }

    override fun handleOnStop() {
      super.handleOnStop()
      if (googleMapLazy.isInitialized()) googleMapLazy.value.googleMapView?.onStop()
    }

    override fun handleOnPause() {
      super.handleOnPause()
      if (googleMapLazy.isInitialized()) googleMapLazy.value.googleMapView?.onPause()
    }

    override fun handleOnDestroy() {
      super.handleOnDestroy()
      if (googleMapLazy.isInitialized()) googleMapLazy.value.googleMapView?.onDestroy()
    }

}
