/*
 * Checks the plugin's HTTP calls against a local MockWebServer: plain requests with and without
 * JSON bodies, multipart file upload, and how failures map to error names. Each test enqueues
 * canned responses, calls through the page, then reads back the request the server received. Any
 * HTTP status resolves with isSuccess true, while transport failures resolve with isSuccess false
 * and a named error.
 */
package io.welnovel.app

import java.io.File
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpJobsTest {
  /**
   * server.url starts the server on first use; stopServer shuts it down after each test.
   */
  private val server = MockWebServer()
  private val page = WebPage.start()

  @After
  fun stopServer() = server.shutdown()

  /**
   * The URL defaults to the server's /items path. Every request carries the X-Token header and a
   * timeout in seconds.
   */
  private fun request(method: String, url: String = server.url("/items").toString(), timeoutSeconds: Int = 10) =
    JSONObject().put("url", url).put("method", method).put("headers", JSONObject().put("X-Token", "abc"))
      .put("timeoutSeconds", timeoutSeconds)

  @Test
  fun getSendsHeadersAndAnswersAnyStatus() {
    server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
    val result = page.result("http_request", request("GET"))
    // A 404 still resolves isSuccess true; the status is data, not a failure.
    assertEquals("{\"isSuccess\":true,\"data\":{\"status\":404,\"bodyString\":\"missing\"}}", result.toString())
    val sent = server.takeRequest()
    assertEquals("GET", sent.method)
    assertEquals("abc", sent.getHeader("X-Token"))
    assertEquals(0L, sent.bodySize)
  }

  @Test
  fun postsJsonObjectAndArrayBodies() {
    server.enqueue(MockResponse().setBody("created"))
    server.enqueue(MockResponse().setBody("patched"))
    // Responses come back in enqueue order: the POST gets "created" (200) and the PATCH gets
    // "patched".
    assertEquals(200, page.result("http_request", request("POST").put("jsonBody", JSONObject().put("name", "a")))
      .getJSONObject("data").getInt("status"))
    assertEquals("patched", page.result("http_request", request("PATCH").put("jsonBody", JSONArray().put(1).put("b")))
      .getJSONObject("data").getString("bodyString"))
    server.takeRequest().let {
      assertEquals("POST", it.method)
      // A JSON body, object or array, is sent as application/json with utf-8.
      assertEquals("application/json; charset=utf-8", it.getHeader("Content-Type"))
      assertEquals("{\"name\":\"a\"}", it.body.readUtf8())
    }
    server.takeRequest().let {
      assertEquals("PATCH", it.method)
      assertEquals("[1,\"b\"]", it.body.readUtf8())
    }
  }

  @Test
  fun uploadsFileAsOneMultipartPart() {
    server.enqueue(MockResponse().setBody("stored"))
    // A 3-byte temp file whose .png suffix should set the part's content type.
    val file = File.createTempFile("photo", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
    val result = page.result("http_uploadFile", request("POST").put("multipartName", "image").put("fileUrl", file.toURI().toString()))
    assertEquals("stored", result.getJSONObject("data").getString("bodyString"))
    val body = server.takeRequest().body.readUtf8()
    assertTrue(body, body.contains("Content-Disposition: form-data; name=\"image\"; filename=\"${file.name}\""))
    assertTrue(body, body.contains("Content-Type: image/png"))
    // Exactly one Content-Disposition shows the file is the only part.
    assertEquals(body, 1, Regex("Content-Disposition").findAll(body).count())
  }

  @Test
  fun failuresAnswerTheirErrorName() {
    // Binding port 0 picks a free port, which is closed at once, so connecting there is refused.
    val closedPort = ServerSocket(0).use { it.localPort }
    assertEquals("no_internet_connection", page.result("http_request", request("GET", "http://localhost:$closedPort/"))
      .getJSONObject("error").getString("name"))
    server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
    // NO_RESPONSE never answers, so the 1-second timeout ends the call.
    assertEquals("timeout", page.result("http_request", request("GET", timeoutSeconds = 1)).getJSONObject("error").getString("name"))
    // A drop during the body maps to neither named case, so it answers unknown.
    server.enqueue(MockResponse().setBody("partial body").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
    assertEquals("unknown", page.result("http_request", request("GET")).getJSONObject("error").getString("name"))
  }
}
