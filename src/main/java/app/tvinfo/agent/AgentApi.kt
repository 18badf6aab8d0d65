/*
 * Sends JSON requests to one HTTPS agent service and returns the reply as a JSONObject. The
 * constructor accepts only an https base URL that has a host and no user info, query or fragment.
 * request then adds a /v1/ path, sets optional auth, idempotency and ETag headers, and reads the
 * reply under a per-route size limit. Non-2xx replies throw AgentHttpError, a 304 yields a
 * notModified marker, and legal routes carry their ETag in _etag.
 */
package app.tvinfo.agent

import app.tvinfo.core.agentResponseLimit
import app.tvinfo.core.httpErrorCode
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

class AgentApi(private val base: String, private val timeoutMs: Int = 8000) {
  init {
    val uri = URI(base)
    require(uri.host != null && uri.userInfo == null && uri.query == null &&
      uri.fragment == null && uri.scheme == "https") { "INVALID_SERVICE_URL" }
  }
  fun request(method: String, path: String, body: JSONObject? = null, token: String? = null, idempotency: String? = null, etag: String? = null): JSONObject {
    require(path.startsWith("/v1/"))
    val connection = URI(base.trimEnd('/') + path).toURL().openConnection() as HttpURLConnection
    try {
      connection.requestMethod = method
      connection.connectTimeout = timeoutMs
      connection.readTimeout = timeoutMs
      // Redirects are not followed, so a 3xx status goes to the error branch instead of fetching
      // another URL.
      connection.instanceFollowRedirects = false
      connection.setRequestProperty("Accept", "application/json")
      if (etag != null) connection.setRequestProperty("If-None-Match", etag)
      if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
      if (idempotency != null) connection.setRequestProperty("Idempotency-Key", idempotency)
      if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
      }
      val status = connection.responseCode
      if (status == 304) {
        // A 304 has no body, so callers get notModified plus the server's ETag, or the one they
        // sent if the header is absent.
        return JSONObject()
          .put("notModified", true)
          .put("_etag", connection.getHeaderField("ETag") ?: etag)
      }
      val stream = if (status in 200..299) connection.inputStream else connection.errorStream
      val responseText = stream?.bufferedReader()?.use { reader ->
        val text = StringBuilder()
        val buffer = CharArray(4096)
        val limit = agentResponseLimit(method, path)
        while (true) {
          val read = reader.read(buffer)
          if (read < 0) break
          text.append(buffer, 0, read)
          // Checked after each append, so with a limit of 10000 the third 4096-char read (12288 in
          // total) throws IllegalStateException.
          check(text.length <= limit) { "RESPONSE_TOO_LARGE" }
        }
        text.toString()
      }.orEmpty()
      if (status !in 200..299) throw AgentHttpError(status, httpErrorCode(status, responseText))
      val result = if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
      if (path.startsWith("/v1/legal")) result.put("_etag", connection.getHeaderField("ETag"))
      return result
    } finally {
      connection.disconnect()
    }
  }
}
