/*
 * Starts MainActivity under Robolectric, then checks that the plugin is on the bridge and that
 * sim_getAvailability resolves successfully with an isAvailable field.
 */
package io.welnovel.app

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsWithThePluginOnTheBridge() {
    val page = WebPage.start()
    assertNotNull(page.activity.bridge.getPlugin(PLUGIN_ID))
    val result = page.result("sim_getAvailability")
    assertTrue(result.toString(), result.getBoolean("isSuccess") && result.getJSONObject("data").has("isAvailable"))
  }
}
