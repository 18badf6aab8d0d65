@file:JvmName("ServiceDeadlineKt")

package app.tvinfo.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Builds a deadline from [epochMillis], formatted in [timezone] for
 * [language]. Returns null for non-positive times or when formatting fails.
 */
fun serviceDeadline(epochMillis: Long, timezone: String, language: String): ServiceDeadline? {
    if (epochMillis <= 0L) return null
    // ZoneId.of throws on an unknown or malformed zone ID; every Throwable here becomes null.
    return try {
        val instant = Instant.ofEpochMilli(epochMillis)
        // Localized medium date with no time style, then a fixed 24-hour time.
        val formatter = DateTimeFormatterBuilder()
            .appendLocalized(FormatStyle.MEDIUM, null)
            .appendPattern(" HH:mm")
            .toFormatter(Locale.forLanguageTag(language))
        ServiceDeadline(instant, formatter.format(instant.atZone(ZoneId.of(timezone))))
    } catch (_: Throwable) {
        null
    }
}
