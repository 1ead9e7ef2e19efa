/*
 * HTTP verbs; HttpLib passes each constant's name as the request method.
 */
package io.welnovel.app.mobilenative.libs

enum class HttpMethod {
  GET, POST, PUT, PATCH, DELETE,
}
