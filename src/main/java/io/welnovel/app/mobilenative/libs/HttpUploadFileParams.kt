/*
 * Inputs for HttpLib.uploadFile, which sends fileUrl's file as the multipart part multipartName.
 */
package io.welnovel.app.mobilenative.libs

data class HttpUploadFileParams(
  val url: String,
  val method: HttpMethod,
  val headers: Map<String, String>,
  val multipartName: String,
  // アップロード対象のファイルURL
  val fileUrl: String,
  val timeoutSeconds: Int,
)
