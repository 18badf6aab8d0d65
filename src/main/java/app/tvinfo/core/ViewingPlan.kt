/*
 * Describes a weekly viewing plan of minute-of-day windows, per-app daily budgets and a continuous
 * mode with a rest length. It answers which window covers a moment and when the next one starts
 * today. windowAt returns the first match, which is unambiguous when valid() holds.
 */
package app.tvinfo.core

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlinx.serialization.Serializable

@Serializable
data class ViewingPlan(
    val windows: List<ViewingWindow> = emptyList(),
    val appBudgets: List<AppDailyBudget> = emptyList(),
    val continuousMode: String = "HARD_LIMIT",
    val restSeconds: Long = 300,
) {
    /**
     * Windows here may not wrap midnight, and each budget is capped by its length: 540 to 600
     * allows at most 3600 seconds. The final check compares every pair once and rejects two
     * windows whose minute ranges intersect on any shared weekday.
     */
    fun valid(): Boolean =
        windows.size <= 28 && appBudgets.size <= 100 && restSeconds in 30L..1800L &&
            continuousMode in listOf("HARD_LIMIT", "TIMED_REST") &&
            windows.map { it.id }.toSet().size == windows.size &&
            appBudgets.map { it.appPackage }.toSet().size == appBudgets.size &&
            appBudgets.all { it.seconds in 60L..86_400L } &&
            windows.all { window ->
                window.weekdays.isNotEmpty() && window.weekdays.all { it in 1..7 } &&
                    window.weekdays.toSet().size == window.weekdays.size &&
                    window.startMinute in 0..1439 && window.endMinute in 1..1440 &&
                    window.startMinute < window.endMinute &&
                    window.budgetSeconds in 0L..((window.endMinute - window.startMinute) * 60L)
            } && windows.indices.all { first ->
                (0 until first).none { second ->
                    windows[first].startMinute < windows[second].endMinute &&
                        windows[first].endMinute > windows[second].startMinute &&
                        windows[first].weekdays.any(windows[second].weekdays::contains)
                }
            }

    fun active(): Boolean = windows.isNotEmpty() || appBudgets.isNotEmpty() || continuousMode == "TIMED_REST"

    /**
     * A null minute never matches, and the range excludes endMinute, so 540 to 600 covers 9:00
     * through 9:59.
     */
    fun windowAt(weekday: Int?, minute: Int?): ViewingWindow? =
        windows.firstOrNull { weekday in it.weekdays && minute != null && minute in it.startMinute until it.endMinute }

    fun nextWindowToday(now: ZonedDateTime): ZonedDateTime? {
        val minute = now.hour * 60 + now.minute
        return windows.asSequence()
            .filter { now.dayOfWeek.value in it.weekdays && it.startMinute > minute }
            .mapNotNull { window ->
                val local: LocalDateTime = now.toLocalDate().atTime(window.startMinute / 60, window.startMinute % 60)
                // Start times that fall into a DST gap are skipped.
                val offset: ZoneOffset = now.zone.rules.getValidOffsets(local).firstOrNull() ?: return@mapNotNull null
                // In an overlap the first listed offset is used. Starts that are then not strictly
                // after now are dropped, and the earliest one left is returned.
                ZonedDateTime.ofStrict(local, offset, now.zone)
            }
            .filter { it.isAfter(now) }
            .minOrNull()
    }
}
