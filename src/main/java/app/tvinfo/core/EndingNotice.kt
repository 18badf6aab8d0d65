/*
 * Picks the single countdown to show when a limit ends within a minute. Manual, relief, override
 * and rest states return early in that order. Otherwise daily, weekly, continuous, per-app and
 * window limits are gathered and the nearest one wins.
 */
package app.tvinfo.core

import java.time.ZonedDateTime

data class EndingNotice(
    val kind: String,
    val seconds: Long,
    val displayText: String? = null
)

fun endingNotice(
    budget: LocalBudget, ledger: BudgetLedger, plan: PlanLedger, packageName: String?, context: EndingContext,
): EndingNotice? {
    /**
     * Priority states return at once, even as null outside 1..60 seconds, so later limits are
     * never checked.
     */
    if (context.manualSeconds > 0) return notice("MANUAL_END", context.manualSeconds)
    if (context.reliefSeconds > 0) return notice(if (context.reliefMode == "TODAY") "TODAY_END" else "RELIEF_END", context.reliefSeconds)
    if (context.overrideSeconds > 0) return notice("RELIEF_END", context.overrideSeconds)
    if (context.blocked) return notice("REST_END", context.restSeconds)
    val result = mutableListOf<EndingNotice>()
    if (context.watching) {
        // Only positive caps not yet reached count; cap 3600 with 3570 used leaves 30 seconds.
        fun add(code: String, cap: Long, used: Long) { if (cap > 0 && cap > used) result += EndingNotice(code, cap - used) }
        add("DAILY_END", budget.dailySeconds, ledger.daily)
        add("WEEKLY_END", budget.weeklySeconds, ledger.weekly)
        add("CONTINUOUS_END", budget.continuousSeconds, ledger.continuous)
        budget.plan?.appBudgets?.firstOrNull { it.appPackage == packageName }?.let { add("APP_END", it.seconds, plan.apps[packageName] ?: 0) }
    }
    val time = context.localTime
    val minute = time?.let { it.hour * 60 + it.minute }
    /**
     * Uses the first window whose ISO weekday (Monday is 1) is listed and whose end minute is
     * exclusive.
     */
    val window = if (time == null || minute == null) null else budget.plan?.windows?.firstOrNull {
        time.dayOfWeek.value in it.weekdays && minute in it.startMinute until it.endMinute
    }
    if (window != null && time != null) {
        result += EndingNotice("WINDOW_END", warningDistance(window, time))
        if (context.watching) {
            val cap = window.budgetSeconds
            if (cap > 0 && cap > (plan.windows[window.id] ?: 0L)) result += EndingNotice("WINDOW_BUDGET_END", cap - (plan.windows[window.id] ?: 0L))
        }
    }
    /**
     * The smallest remainder wins, but only when it lies within 1..60 seconds.
     */
    return result.minByOrNull { it.seconds }?.takeIf { it.seconds in 1..60 }
}
private fun notice(code: String, seconds: Long) = if (seconds in 1..60) EndingNotice(code, seconds) else null
// Seconds until the window ends, adjusted when a zone offset transition falls within the next minute.
private fun warningDistance(window: ViewingWindow, now: ZonedDateTime): Long {
    val ordinary = (window.endMinute * 60L) - now.toLocalTime().toSecondOfDay()
    val transition = now.zone.rules.nextTransition(now.toInstant()) ?: return ordinary
    val distance = transition.toEpochSecond() - now.toEpochSecond()
    // With no transition inside a minute, or the window ending first, plain clock distance holds.
    if (distance > 60 || ordinary < distance) return ordinary
    val after = transition.dateTimeAfter
    if (now.toLocalDate() != after.toLocalDate()) return distance
    // If the window still covers the shifted time, the rest after the jump is added: at 01:59:30
    // before a 02:00→03:00 jump, a 01:00–04:00 window gives 30 + 3600 = 3630.
    return if ((window.startMinute..<window.endMinute).contains(after.hour * 60 + after.minute))
        distance + (window.endMinute * 60L) - after.toLocalTime().toSecondOfDay() else distance
}
