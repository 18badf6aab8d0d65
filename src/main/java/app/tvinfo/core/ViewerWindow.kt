/*
 * Finds when a recurring viewing window, set in a named zone with ISO weekday numbers where Monday
 * is 1, ends if a given instant falls inside it.
 */
package app.tvinfo.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

data class ViewerWindow(
    val timezone: String,
    val startMinute: Int,
    val endMinute: Int,
    val weekdays: List<Int>,
) {
    // End of the window that contains [wall], looking at windows that start today or yesterday.
    fun endAt(wall: Long): Long? {
        val zone = runCatching { ZoneId.of(timezone) }.getOrNull() ?: return null
        val local = Instant.ofEpochMilli(wall).atZone(zone)
        // Yesterday is checked too, so a window that wrapped past midnight and began the previous
        // day still matches.
        for (offset in longArrayOf(0, -1)) {
            val date = local.toLocalDate().plusDays(offset)
            if (date.dayOfWeek.value !in weekdays) continue
            val start = date.atTime(startMinute / 60, startMinute % 60).atZone(zone).withEarlierOffsetAtOverlap()
            // A start inside a DST gap is shifted by the zone rules, so its clock time differs and
            // that day is skipped.
            if (start.hour != startMinute / 60 || start.minute != startMinute % 60) continue
            val begin = start.toInstant().toEpochMilli()
            // An end at or before the start wraps: start 1320 and end 120 run from 22:00 to 02:00
            // the next day.
            val end = date.plusDays(if (endMinute <= startMinute) 1 else 0)
                .atTime(endMinute / 60, endMinute % 60)
                .atZone(zone)
                .withEarlierOffsetAtOverlap()
            if (end.hour != endMinute / 60 || end.minute != endMinute % 60) continue
            val finish = end.toInstant().toEpochMilli()
            if (wall in begin until finish) return finish
        }
        return null
    }
}
