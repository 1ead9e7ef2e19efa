package io.welnovel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsWithThePluginOnTheBridge() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertNotNull(activity.bridge.getPlugin(PLUGIN_ID))
    val answer = WebPage(activity).call("sim_getAvailability")
    assertEquals(answer.toString(), true, answer.getBoolean("success"))
    val data = answer.getJSONObject("data")
    assertEquals(true, data.getBoolean("isSuccess"))
    assertTrue(data.getJSONObject("data").has("isAvailable"))
  }
}
