package io.welnovel.app

import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val PLUGIN_ID = "WelnovelClientMobileNative"

/**
 * Plays the web page's part: posts calls to window.androidBridge as Capacitor's runtime does, and keeps
 * each answer that comes back as window.Capacitor.fromNative(...).
 */
class WebPage(val controller: ActivityController<MainActivity>) {
  val activity: MainActivity = controller.get()
  private val webView = activity.bridge.webView
  /**
   * Calls reach the plugin through the same JavaScript interface the web page uses.
   */
  private val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
  /**
   * The cast fails unless Robolectric uses RecordingWebView as the shadow of WebView.
   */
  private val scripts = (shadowOf(webView) as RecordingWebView).scripts
  private val answers = mutableListOf<JSONObject>()
  private var lastCallbackId = 0

  companion object {
    fun start() = WebPage(Robolectric.buildActivity(MainActivity::class.java).setup())
  }

  /** Posts one call and returns its callbackId. */
  fun post(methodName: String, options: JSONObject = JSONObject()): String {
    // Ids count up from 1 for each page, so every answer can be matched to one call.
    val callbackId = (++lastCallbackId).toString()
    handler.postMessage(
      JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", PLUGIN_ID)
        .put("methodName", methodName).put("options", options).toString()
    )
    return callbackId
  }

  /** Runs the main looper until the next answer for callbackId has come back, and returns it. */
  fun answer(callbackId: String) = awaitAnswer(callbackId, 10_000) ?: error("no answer for call $callbackId")

  /** The next answer for callbackId, or null when none comes back within timeoutMillis. */
  fun awaitAnswer(callbackId: String, timeoutMillis: Long): JSONObject? {
    // Timed on the wall clock, since Robolectric's main-looper clock does not move by itself.
    val end = System.nanoTime() + timeoutMillis * 1_000_000
    while (System.nanoTime() < end) {
      // Only the first match is removed, so a kept-alive call's next answer is found by the next
      // wait.
      answers.firstOrNull { it.getString("callbackId") == callbackId }?.let { answers.remove(it); return it }
      runMainLooper()
    }
    return null
  }

  fun call(methodName: String, options: JSONObject = JSONObject()) = answer(post(methodName, options))

  /** The call's resolved value: LibLike's {isSuccess, data} or {isSuccess: false, error}. */
  fun result(methodName: String, options: JSONObject = JSONObject()): JSONObject =
    call(methodName, options).also { check(it.getBoolean("success")) { "rejected: $it" } }.getJSONObject("data")

  /** The error name of a call that the lib answers with isSuccess false. */
  fun errorName(methodName: String) = result(methodName).getJSONObject("error").getString("name")

  /** Runs until condition holds, for work that answers the page nothing. */
  fun runUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.nanoTime() + timeoutMillis * 1_000_000
    while (!condition()) {
      check(System.nanoTime() < end) { "condition not met in time" }
      runMainLooper()
    }
  }

  val isMainLooperIdle get() = shadowOf(Looper.getMainLooper()).isIdle

  /** Runs one due main-thread task, or waits briefly for the plugin's thread, then keeps the answers evaluated. */
  private fun runMainLooper() {
    // Sleeping when idle gives the plugin's own threads time to post work or answers.
    if (isMainLooperIdle) Thread.sleep(5) else shadowOf(Looper.getMainLooper()).runOneTask()
    // Scripts other than answers are dropped, and the list is cleared so no answer is parsed
    // twice.
    scripts.filter { it.startsWith("window.Capacitor.fromNative(") }
      .forEach { answers += JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
    scripts.clear()
  }
}
