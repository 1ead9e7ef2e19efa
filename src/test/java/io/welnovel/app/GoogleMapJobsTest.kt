/*
 * Checks that the plugin lays a map view over the WebView and drives it. The tests cover
 * placement, camera, lifecycle, visibility, markers, circles, my-location updates, the my-location
 * button and teardown. Each test creates the map through googlemap_createMap, finds the MapView as
 * the first child of the layout last added beside the WebView, and reads state back from the map
 * stub. Listener calls are kept by the bridge and answered repeatedly, so they are posted and
 * awaited separately.
 */
package io.welnovel.app

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import io.welnovel.app.mobilenative.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class GoogleMapJobsTest {
  private val page = WebPage.start()
  /**
   * The plugin adds each map layout as a child of the WebView's parent, so the newest child is the
   * map just created.
   */
  private val webViewParent = page.activity.bridge.webView.parent as ViewGroup

  private fun createMap(): MapView {
    page.result("googlemap_createMap", JSONObject("{rectX: 10, rectY: 20.4, rectWidth: 100.2, rectHeight: 50, latitude: 35.0, longitude: 139.0, cameraZoom: 15}"))
    return (webViewParent.getChildAt(webViewParent.childCount - 1) as ViewGroup).getChildAt(0) as MapView
  }

  /**
   * getMapAsync delivers through a main-thread post, so the looper must run before the map is set.
   */
  private val MapView.map: GoogleMap get() {
    var map: GoogleMap? = null
    getMapAsync { map = it }
    page.runUntil { map != null }
    return map!!
  }

  /** Waits until the plugin keeps the listener call and has run what it queued for the main thread. */
  private fun postListener(methodName: String) = page.post(methodName).also { callbackId ->
    page.runUntil { page.activity.bridge.getSavedCall(callbackId) != null && page.isMainLooperIdle }
  }

  @Test
  fun createsShowsAndDestroysTheMapOverTheWebView() {
    val mapView = createMap()
    val layoutParams = mapView.layoutParams as FrameLayout.LayoutParams
    // Under xhdpi, dp becomes px at twice the size: rectX 10 becomes margin 20, rectY 20.4 becomes
    // 40.8 and rounds to 41, width 100.2 becomes 200.4 and truncates to 200, height 50 becomes
    // 100.
    assertEquals(listOf(20, 41, 200, 100), listOf(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.width, layoutParams.height))
    assertEquals(CameraPosition(LatLng(35.0, 139.0), 15f), mapView.map.cameraPosition)
    // Activity pause and resume are expected to be forwarded to the map view's lifecycle.
    page.controller.pause()
    assertEquals("paused", mapView.lifecycleState)
    page.controller.resume()
    assertEquals("resumed", mapView.lifecycleState)

    val layout = mapView.parent as View
    page.result("googlemap_showMap", JSONObject().put("show", false))
    // Hiding uses INVISIBLE, not GONE.
    assertEquals(View.INVISIBLE, layout.visibility)
    page.result("googlemap_showMap", JSONObject().put("show", true))
    assertEquals(View.VISIBLE, layout.visibility)

    val listener = postListener("googlemap_addMyLocationChangeListener")
    page.result("googlemap_destroyMap")
    // Destroying detaches the whole layout and drops the kept listener call, so that call answers
    // nothing more.
    assertNull(layout.parent)
    assertNull(page.activity.bridge.getSavedCall(listener))
  }

  @Test
  fun drawsMarkersAndCircles() {
    val map = createMap().map
    page.result("googlemap_addMarker", JSONObject("{latitude: 35.1, longitude: 139.1, iconType: coordinate}"))
    page.result("googlemap_addMarker", JSONObject("{latitude: 35.2, longitude: 139.2, iconType: wifi}"))
    assertEquals(listOf(LatLng(35.1, 139.1), LatLng(35.2, 139.2)), map.markers.map { it.position })
    assertEquals(listOf(R.drawable.coordinate_marker, R.drawable.wifi_marker), map.markers.map { it.icon!!.resourceId })

    page.result("googlemap_addCircle", JSONObject("{latitude: 35.3, longitude: 139.3, radius: 80}").put("fillColorRGBA", JSONArray("[255, 128, 0, 0.5]")))
    val circle = map.circles.single()
    // fillColorRGBA alpha 0.5 maps to 127 (0.5 times 255 is 127.5, truncated). The stroke is 0, so
    // no outline is drawn.
    assertEquals(listOf(LatLng(35.3, 139.3), 80.0, Color.argb(127, 255, 128, 0), 0),
      listOf(circle.center, circle.radius, circle.fillColor, circle.strokeColor))
  }

  @Test
  fun followsMyLocation() {
    page.grantLocation()
    val mapView = createMap()
    val map = mapView.map
    val listeners = listOf(postListener("googlemap_addMyLocationChangeListener"), postListener("googlemap_addMyLocationChangeListener"))
    // The lib's warm-up request and the map's location updates wait for fixes.
    page.deliverFix(fix(35.5, ageMillis = 2000), count = 2)
    page.deliverFix(fix(35.6))
    for (callbackId in listeners) {
      // Both listeners get each fix in turn, first 35.5 then 35.6. These answers carry no isMocked
      // field, unlike getLastUpdatedLocation.
      assertEquals("{\"latitude\":35.5,\"longitude\":139.7,\"accuracy\":12}", page.answer(callbackId).getJSONObject("data").getJSONObject("data").toString())
      assertEquals(35.6, page.answer(callbackId).getJSONObject("data").getJSONObject("data").getDouble("latitude"), 0.0)
    }
    assertEquals(35.6, map.myLocation!!.latitude, 0.0)

    page.result("googlemap_destroyMap")
    assertEquals("destroyed", mapView.lifecycleState)
    // After destroy, no GPS listener is left, so the map's location updates were removed.
    assertEquals(0, page.locationManager.getLocationUpdateListeners(GPS).size)
  }

  @Test
  fun myLocationButtonRecentresAtTheCreationZoom() {
    page.grantLocation()
    val mapView = createMap()
    val tap = postListener("googlemap_addMyLocationButtonTapListener")
    // Tapping the stub's button answers the tap listener before any fix arrives.
    mapView.myLocationButton.performClick()
    assertNotNull(page.answer(tap).getJSONObject("data").getJSONObject("data"))
    // Three GPS requests are waited for before the fix: the lib's warm-up, the map's updates and
    // the recentre request.
    page.deliverFix(fix(36.0), count = 3)
    page.runUntil { mapView.map.cameraPosition.target.latitude == 36.0 }
    // The camera moves to the fix while keeping zoom 15 from creation.
    assertEquals(CameraPosition(LatLng(36.0, 139.7), 15f), mapView.map.cameraPosition)
  }
}
