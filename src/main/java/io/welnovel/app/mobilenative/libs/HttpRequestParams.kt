/*
 * Inputs for HttpLib.request; jsonBody is sent only for POST, PUT and PATCH.
 */
package io.welnovel.app.mobilenative.libs

data class HttpRequestParams(
  val url: String,
  val method: HttpMethod,
  val headers: Map<String, String>,
  val jsonBody: JsonBody,
  // 通信全体のタイムアウト（秒）
  val timeoutSeconds: Int,
)
