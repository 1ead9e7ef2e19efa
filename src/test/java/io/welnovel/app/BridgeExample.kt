package io.welnovel.app

import com.getcapacitor.PluginMethod
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: starts MainActivity, posts each bridge call of the file named by -Dcalls (one JSON
 * object a line, with methodName and options) as the web page does, and prints each answer.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeExample {
  @Test
  fun run() {
    val page = WebPage.start()
    val methods = page.activity.bridge.getPlugin(PLUGIN_ID).methods
    // Blank lines are skipped, and without -Dcalls the example file beside this class is read.
    File(System.getProperty("calls") ?: "src/test/java/io/welnovel/app/BridgeExample.jsonl").readLines().filter { it.isNotBlank() }.forEach { line ->
      val call = JSONObject(line)
      val methodName = call.getString("methodName")
      // A line without options posts an empty object.
      val callbackId = page.post(methodName, call.optJSONObject("options") ?: JSONObject())
      // A promise is answered; a method that returns nothing may answer, and a kept-alive one answers later events.
      val answer = if (methods.first { it.name == methodName }.returnType == PluginMethod.RETURN_PROMISE) page.answer(callbackId)
        else page.awaitAnswer(callbackId, 1000) ?: "(no answer yet)"
      println("$methodName -> $answer")
    }
  }
}
