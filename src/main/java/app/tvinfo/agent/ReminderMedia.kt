/*
 * Turns a reminder media JSON object into raw bytes, either by decoding an inline base64 data
 * field or by downloading from downloadUrl with a single token header. Both paths reject empty
 * results and anything over 1,048,576 bytes, and each failed check throws IllegalStateException
 * out to the caller.
 */
package app.tvinfo.agent

import android.os.SystemClock
import android.util.Base64
import app.tvinfo.core.trustedMediaDownload
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI

/** Loads reminder media, either inline as base64 or from a download URL. */
object ReminderMedia {
    fun bytes(media: JSONObject): ByteArray {
        if (!media.has("downloadUrl")) {
            // Base64.decode throws IllegalArgumentException on malformed input.
            val bytes = Base64.decode(media.getString("data"), Base64.DEFAULT)
            check(bytes.size in 1..1_048_576)
            return bytes
        }
        // Only trusted download URLs are fetched, and redirects are not followed.
        val downloadUrl = media.getString("downloadUrl")
        check(trustedMediaDownload(downloadUrl))
        val connection = URI(downloadUrl).toURL().openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        val headers = media.getJSONObject("downloadHeaders")
        // The headers object must hold the token header and nothing else.
        check(headers.length() == 1)
        val token = headers.getString("x-bce-meta-download-token")
        check(Regex("[a-f0-9]{48}").matches(token))
        connection.setRequestProperty("x-bce-meta-download-token", token)
        try {
            // contentLengthLong is -1 when the length is unknown, which passes here; the running
            // check in the loop still enforces the limit.
            check(connection.responseCode == 200 && connection.contentLengthLong <= 1_048_576)
            val deadline = SystemClock.elapsedRealtime() + 30_000
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    // The read timeout applies per read, so the whole download
                    // gets its own deadline.
                    check(SystemClock.elapsedRealtime() < deadline)
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Stops as soon as the total would pass 1 MiB, before those bytes are
                    // buffered.
                    check(output.size() + read <= 1_048_576)
                    output.write(buffer, 0, read)
                }
            }
            val bytes = output.toByteArray()
            check(bytes.isNotEmpty())
            return bytes
        } finally {
            // Runs on success and on every thrown check alike.
            connection.disconnect()
        }
    }
}
