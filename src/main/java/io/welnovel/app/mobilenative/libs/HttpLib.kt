/*
 * Sends HTTP requests and multipart file uploads for a Capacitor plugin call and reports each
 * outcome back to that call. Both request and uploadFile turn their params into an OkHttp Request,
 * derive a client with the call's timeout from the shared client, and enqueue the request
 * asynchronously. OkHttp then invokes onFailure or onResponse, which route into handleHttpFailure
 * or handleHttpResponse. Those two resolve the plugin call through the LibLike helpers. Network
 * failures are sorted into HttpErrorName values, while any HTTP status, including error statuses,
 * resolves as success.
 */
package io.welnovel.app.mobilenative.libs

import android.net.Uri
import android.util.Log
import com.getcapacitor.PluginCall
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.http2.ConnectionShutdownException

class HttpLib : LibLike() {
  /**
   * Base client; its newBuilder copies share its connection pool and dispatcher, so per-call
   * timeouts do not create separate pools.
   */
  private val okHttpClient = OkHttpClient()

  private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

  fun request(pluginCall: PluginCall, params: HttpRequestParams) {
    val request = when (params.method) {
      HttpMethod.GET,
      HttpMethod.DELETE,
      -> {
        // GET and DELETE carry no body, and OkHttp's method() accepts null for these.
        Request.Builder()
          .url(params.url)
          .method(params.method.name, null)
          .headers(Headers.headersOf(*params.headers.flatMap {
            listOf(it.key, it.value)
          }.toTypedArray()))
          .build()
      }

      HttpMethod.POST,
      HttpMethod.PUT,
      HttpMethod.PATCH,
      -> {
        // The sealed JsonBody makes this when exhaustive; either variant is serialized with
        // toString and sent as UTF-8 JSON.
        val requestBody = when (val jsonBody = params.jsonBody) {
          is JsonBody.Object -> {
            jsonBody.jsonObject.toString().toRequestBody(jsonMediaType)
          }

          is JsonBody.Array -> {
            jsonBody.jsonArray.toString().toRequestBody(jsonMediaType)
          }
        }

        Request.Builder()
          .url(params.url)
          .method(params.method.name, requestBody)
          .headers(Headers.headersOf(*params.headers.flatMap {
            listOf(it.key, it.value)
          }.toTypedArray()))
          .build()
      }
    }

    // callTimeout bounds the whole call, from connecting through reading the body; timeoutSeconds
    // 30 gives 30 seconds.
    okHttpClient.newBuilder()
      .callTimeout(params.timeoutSeconds.toLong(), TimeUnit.SECONDS)
      .build()
      .newCall(request)
      .enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          handleHttpFailure(pluginCall, e)
        }

        override fun onResponse(call: Call, response: Response) {
          handleHttpResponse(pluginCall, response)
        }
      })
  }

  fun uploadFile(pluginCall: PluginCall, params: HttpUploadFileParams) {
    val fileUrl = Uri.parse(params.fileUrl)
    val path = fileUrl.path!!
    val file = File(path)
    val fileExtension = file.extension
    // Matching is by exact lowercase extension: "a.png" gives image/png, while "a.PNG" or "a.pdf"
    // reach the else branch.
    val mediaType = when (fileExtension) {
      "jpg", "jpeg" -> {
        "image/jpeg".toMediaType()
      }

      "png" -> {
        "image/png".toMediaType()
      }

      else -> {
        // TODO: 適切なメディアタイプが見つからない場合
        null
      }
    }
    val body: RequestBody = MultipartBody.Builder()
      .setType(MultipartBody.FORM)
      .addFormDataPart(params.multipartName, file.name, file.asRequestBody(mediaType))
      .build()

    val request = Request.Builder()
      .url(params.url)
      .method(params.method.name, body)
      .headers(Headers.headersOf(*params.headers.flatMap {
        listOf(it.key, it.value)
      }.toTypedArray()))
      .build()

    okHttpClient.newBuilder()
      .callTimeout(params.timeoutSeconds.toLong(), TimeUnit.SECONDS)
      .build()
      .newCall(request)
      .enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          handleHttpFailure(pluginCall, e)
        }

        override fun onResponse(call: Call, response: Response) {
          handleHttpResponse(pluginCall, response)
        }
      })
  }

  private fun handleHttpResponse(call: PluginCall, response: Response) {
    // Reading the body closes the response; a missing body reports as an empty string, and a body
    // that fails mid-read (timeout, dropped connection) reports as a failure.
    val bodyString = try {
      response.body?.string()
    } catch (e: IOException) {
      return handleHttpFailure(call, e)
    }
    Log.d("HttpLib", "handleHttpResponse: ${response} | ${bodyString}")
    // Any HTTP status, e.g. 404, still resolves as success, carrying that status and the raw body
    // text.
    succeed(
      call,
      mapOf("status" to response.code, "bodyString" to (bodyString ?: ""))
    )
  }

  private fun handleHttpFailure(call: PluginCall, error: IOException) {
    Log.d("HttpLib", "handleHttpFailure: ${error}")

    // Connection-level failures report as no internet; socket and call timeouts (OkHttp's
    // InterruptedIOException "timeout") report as timeout.
    val errorName = when (error) {
      is UnknownHostException,
      is ConnectionShutdownException,
      is ConnectException,
      is NoRouteToHostException,
      is PortUnreachableException,
      -> HttpErrorName.NoInternetConnection

      is InterruptedIOException -> HttpErrorName.Timeout

      else -> HttpErrorName.Unknown
    }.value

    // Falls back from message to localizedMessage to an empty string, so the description is never
    // null.
    val errorDescription = error.message ?: error.localizedMessage ?: ""

    fail(call, errorName, errorDescription)
  }
}
