/*
 * Holds the chosen UI language and a JSON translation catalog whose keys are Chinese source
 * strings. load reads the raw catalog and the saved choice once, and select saves a new choice,
 * updates the observable option and asks AgentService to refresh. translate looks up the key, then
 * the entry for the current language code, falling back to the key itself, so nothing is
 * translated before load. tvText fills numbered placeholders, and tvDuration and tvTimezoneLabel
 * build localized strings from it.
 */
package app.tvinfo.agent

import android.content.Context
import android.icu.text.TimeZoneNames
import android.icu.util.TimeZone
import androidx.compose.runtime.mutableStateOf
import app.tvinfo.core.DurationUnit
import app.tvinfo.core.durationParts
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject

object TvLanguage {
    /**
     * Insertion order is kept, so anything iterating these options sees them in this order; the
     * keys are the only codes select and load accept.
     */
    val options = linkedMapOf(
        "system" to "跟随系统",
        "zh-Hans" to "简体中文",
        "zh-Hant" to "繁體中文",
        "en" to "English",
        "ko" to "한국어",
        "ja" to "日本語",
    )
    /**
     * Makes load a no-op after the first successful call.
     */
    private var loaded = false
    private var catalog = JSONObject()
    /**
     * Backed by Compose state so composables that read option recompose when the language changes.
     */
    private val optionState = mutableStateOf("system")
    var option: String
        get() = optionState.value
        private set(value) {
            optionState.value = value
        }

    /**
     * Maps a locale to a catalog code: zh-TW with no script gives zh-Hant, zh-CN gives zh-Hans,
     * and fr gives en.
     */
    fun resolve(locale: Locale): String = when (locale.language) {
        "zh" -> when {
            locale.script == "Hans" -> "zh-Hans"
            locale.script == "Hant" || locale.country in listOf("TW", "HK", "MO") -> "zh-Hant"
            else -> "zh-Hans"
        }
        "en", "ko", "ja" -> locale.language
        else -> "en"
    }

    /**
     * "system" is resolved on every call, so a change to the device locale takes effect without
     * reselecting.
     */
    fun code(): String = if (option == "system") resolve(Locale.getDefault()) else option

    fun load(context: Context) {
        if (loaded) return
        catalog = JSONObject(context.resources.openRawResource(R.raw.catalog).bufferedReader().use { it.readText() })
        val preferences = context.getSharedPreferences("language", Context.MODE_PRIVATE)
        val choice = preferences.getString("choice", "system") ?: "system"
        // A stored value that is no longer an option falls back to "system".
        option = choice.takeIf { it in options } ?: "system"
        loaded = true
    }

    fun select(context: Context, code: String) {
        if (code !in options) return
        // commit writes synchronously, so the choice is saved before the state and service update.
        context.getSharedPreferences("language", Context.MODE_PRIVATE).edit().putString("choice", code).commit()
        option = code
        // Runs after option is set, so the service sees the new code.
        AgentService.refreshLanguage(context)
    }

    fun translate(key: String): String = catalog.optJSONObject(key)
        ?.optString(code(), key)
        ?: key
}

fun tvText(key: String, vararg args: Any): String {
    var text = TvLanguage.translate(key)
    // "{1}" with only one argument has no match in args and is left in the text as written.
    text = Regex("\\{(\\d+)\\}").replace(text) { args.getOrNull(it.groupValues[1].toInt())?.toString() ?: it.value }
    return text
}

fun tvDuration(seconds: Long, showSeconds: Boolean = true): String {
    val units = durationParts(seconds, showSeconds).map { part ->
        if (TvLanguage.code() == "en") {
            val unit = when (part.unit) {
                DurationUnit.HOURS -> "h"
                DurationUnit.MINUTES -> "min"
                DurationUnit.SECONDS -> "s"
            }
            "${part.value} $unit"
        } else {
            val key = when (part.unit) {
                DurationUnit.HOURS -> "{0} 小时"
                DurationUnit.MINUTES -> "{0} 分钟"
                DurationUnit.SECONDS -> "{0} 秒"
            }
            tvText(key, part.value)
        }
    }
    return units.joinToString(" ")
}

fun tvTimezoneLabel(id: String, at: Instant = Instant.now()): String {
    // An id that ZoneId rejects yields the translated "unavailable" label instead of throwing.
    val zone = runCatching { ZoneId.of(id) }.getOrNull() ?: return tvText("时区不可用")
    val names = TimeZoneNames.getInstance(Locale.forLanguageTag(TvLanguage.code()))
    // ICU returns null for ids it does not know, so the raw id is used instead.
    val canonical = TimeZone.getCanonicalID(id) ?: id
    // Asia/Shanghai is given a translated label rather than ICU's exemplar city name.
    val city = if (canonical == "Asia/Shanghai") tvText("北京")
        else names.getExemplarLocationName(canonical)
            ?: names.getDisplayName(canonical, TimeZoneNames.NameType.LONG_GENERIC, at.toEpochMilli())
            ?: tvText("电视时区")
    // java.time reports a zero offset as "Z", so it is rewritten; +08:00 becomes "UTC+08:00".
    val offset = zone.rules.getOffset(at).id
    return tvText("{0}（{1}）", city, if (offset == "Z") "UTC+00:00" else "UTC$offset")
}
