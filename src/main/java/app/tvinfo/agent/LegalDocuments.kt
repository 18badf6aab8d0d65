/*
 * Fetches terms and privacy text for a locale, caching each valid response in legal-public
 * preferences and passing its stored _etag on later requests; offline marks a cached or bundled
 * result.
 */
package app.tvinfo.agent

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest

class LegalDocuments(private val context: Context) {
    data class Result(val document: JSONObject, val offline: Boolean)

    fun load(locale: String): Result {
        val host = "https://tvinfo.example"
        val hostHash = MessageDigest.getInstance("SHA-256").digest(host.toByteArray()).joinToString("") { "%02x".format(it) }
        val preferences = context.getSharedPreferences("legal-public", Context.MODE_PRIVATE)
        // Cached documents are keyed by the API host's hash and the locale.
        val key = "$hostHash:$locale"
        val cached = runCatching { preferences.getString(key, null)?.let(::JSONObject) }.getOrNull()

        try {
            val api = AgentApi(host)
            // An etag is passed only when the cached document has a non-blank _etag.
            val output = api.request("GET", "/v1/legal?locale=$locale", etag = cached?.optString("_etag")?.takeIf { it.isNotBlank() })
            // A notModified reply reuses the cache; with no cache, error throws into the catch
            // path.
            val result = if (output.optBoolean("notModified")) cached ?: error("CACHE_MISSING") else output
            check(result.has("termsBody") && result.has("privacyBody"))
            preferences.edit().putString(key, result.toString()).apply()
            return Result(result, false)
        } catch (e: Exception) {
            if (cached?.has("termsBody") == true && cached.has("privacyBody")) return Result(cached, true)

            val root = context.assets.open("legal/current.json").bufferedReader().use { it.readText() }.let(::JSONObject)
            // Falls back to the en entry; if that is absent too, the exception escapes load.
            val fallback = root.optJSONObject(locale) ?: root.getJSONObject("en")
            return Result(fallback, true)
        }
    }
}
