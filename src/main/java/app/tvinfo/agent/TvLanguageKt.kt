@file:JvmName("TvLanguageKt")

package app.tvinfo.agent

import android.icu.text.TimeZoneNames
import android.icu.util.TimeZone
import app.tvinfo.core.DurationUnit
import app.tvinfo.core.durationParts
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

fun tvText(key: String, vararg args: Any): String {
    var text = TvLanguage.translate(key)
    // Each {n} is replaced by args[n]. Placeholders with no matching argument stay as written.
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
    // An unparseable id yields a label instead of throwing.
    val zone = runCatching { ZoneId.of(id) }.getOrNull() ?: return tvText("时区不可用")
    val names = TimeZoneNames.getInstance(Locale.forLanguageTag(TvLanguage.code()))
    val canonical = TimeZone.getCanonicalID(id) ?: id
    // Falls back from location name to long generic name, then to a generic label.
    val city = if (canonical == "Asia/Shanghai") tvText("北京")
        else names.getExemplarLocationName(canonical)
            ?: names.getDisplayName(canonical, TimeZoneNames.NameType.LONG_GENERIC, at.toEpochMilli())
            ?: tvText("电视时区")
    // A zero offset has the id "Z", so it is spelled out. Other offsets like "+08:00" become
    // "UTC+08:00".
    val offset = zone.rules.getOffset(at).id
    return tvText("{0}（{1}）", city, if (offset == "Z") "UTC+00:00" else "UTC$offset")
}
