/*
 * Downloads, verifies and decodes the image and audio parts of a reminder before it is shown; any
 * failed check throws IllegalStateException. For each part it calls recheck before the download
 * and again after the bytes are extracted. It then checks asset id, version 1, kind, size and
 * SHA-256, and either decodes a downscaled bitmap or keeps the audio bytes. A later part of the
 * same kind replaces an earlier one.
 */
package app.tvinfo.agent

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.tvinfo.core.TextContent
import java.security.MessageDigest
import org.json.JSONObject

internal data class PreparedReminderMedia(
  val image: Bitmap? = null,
  val audio: ByteArray? = null
) {
  companion object {
    fun prepare(
      content: TextContent,
      displaySeconds: Int,
      download: (String) -> JSONObject,
      recheck: () -> Unit
    ): PreparedReminderMedia {
      var image: Bitmap? = null; var audio: ByteArray? = null
      for ((kind, asset) in content.mediaParts()) {
        recheck()
        val material = download(kind)
        check(
          material.getString("assetId") == asset.assetId &&
            asset.assetVersion == 1 && material.getString("kind") == kind
        )
        val bytes = ReminderMedia.bytes(material); recheck()
        // Payloads must be between 1 byte and 1 MiB.
        check(bytes.isNotEmpty() && bytes.size <= 1_048_576)
        val hash = MessageDigest.getInstance("SHA-256")
          .digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) }
        check(hash == material.getString("sha256"))
        if (kind == "IMAGE") {
          image = BitmapFactory.Options().run {
            inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
            // The bounds-only pass checks dimensions and caps the pixel count at 20 000 000 before
            // any pixels are decoded.
            check(outWidth > 0 && outHeight > 0 && outWidth.toLong() * outHeight <= 20_000_000L)
            inSampleSize = 1
            // The sample size doubles until the image fits 1280×720: 3840×2160 becomes 1920×1080
            // at 2, then 960×540 at 4.
            while (outWidth / inSampleSize > 1280 || outHeight / inSampleSize > 720) inSampleSize *= 2
            inJustDecodeBounds = false
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
          }
          check(image != null)
        } else {
          // Any kind other than IMAGE is treated as audio, which must last 1 to 30 seconds and be
          // shorter than displaySeconds.
          check(material.getInt("durationSeconds") in 1..30 &&
            material.getInt("durationSeconds") < displaySeconds
          )
          audio = bytes
        }
      }
      return PreparedReminderMedia(image, audio)
    }
  }
}
