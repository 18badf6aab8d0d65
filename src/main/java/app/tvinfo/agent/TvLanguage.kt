package app.tvinfo.agent

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject
import java.util.Locale

object TvLanguage {
    /**
     * Insertion order is kept for display. The keys are also the only codes load and select
     * accept.
     */
    val options = linkedMapOf(
        "system" to "跟随系统",
        "zh-Hans" to "简体中文",
        "zh-Hant" to "繁體中文",
        "en" to "English",
        "ko" to "한국어",
        "ja" to "日本語",
    )
    private var loaded = false
    private var catalog = JSONObject()
    /**
     * Backed by Compose state so readers of option recompose when it changes.
     */
    private val optionState = mutableStateOf("system")
    var option: String
        get() = optionState.value
        private set(value) {
            optionState.value = value
        }

    fun resolve(locale: Locale): String = when (locale.language) {
        "zh" -> when {
            locale.script == "Hans" -> "zh-Hans"
            // Chinese locales without a script use Traditional only for TW, HK and MO, and
            // Simplified otherwise.
            locale.script == "Hant" || locale.country in listOf("TW", "HK", "MO") -> "zh-Hant"
            else -> "zh-Hans"
        }
        "en", "ko", "ja" -> locale.language
        else -> "en"
    }

    fun code(): String = if (option == "system") resolve(Locale.getDefault()) else option

    fun load(context: Context) {
        // Runs once. Later calls keep the catalog and option already loaded.
        if (loaded) return
        catalog = JSONObject(context.resources.openRawResource(R.raw.catalog).bufferedReader().use { it.readText() })
        val preferences = context.getSharedPreferences("language", Context.MODE_PRIVATE)
        val choice = preferences.getString("choice", "system") ?: "system"
        // A stored code not in options falls back to system.
        option = choice.takeIf { it in options } ?: "system"
        loaded = true
    }

    fun select(context: Context, code: String) {
        if (code !in options) return
        context.getSharedPreferences("language", Context.MODE_PRIVATE).edit().putString("choice", code).commit()
        option = code
        AgentService.refreshLanguage(context)
    }

    /**
     * A missing key or language returns the key itself.
     */
    fun translate(key: String): String = catalog.optJSONObject(key)
        ?.optString(code(), key)
        ?: key
}
