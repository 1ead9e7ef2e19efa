/*
 * Request JSON body, as either an object or an array.
 */
package io.welnovel.app.mobilenative.libs

import org.json.JSONArray
import org.json.JSONObject

sealed class JsonBody {
  class Object(val jsonObject: JSONObject) : JsonBody()
  class Array(val jsonArray: JSONArray) : JsonBody()
}
