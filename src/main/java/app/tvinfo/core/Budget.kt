/*
 * Advances a viewing ledger by short ticks and reports which configured limit, if any, has been
 * reached.
 */
package app.tvinfo.core

internal fun BudgetLedger.advance(seconds: Long, watching: Boolean, trustedDay: String?, trustedWeek: String?, policy: LocalBudget): BudgetLedger {
    // Each tick must be between 0 and 60 seconds; other values throw IllegalArgumentException.
    require(seconds in 0..60)
    // Keys compare as strings, so only a later key rolls over; the count resets to 0 unless the
    // previous key was empty.
    val baseline = if (trustedDay != null && trustedDay > day) copy(day = trustedDay, daily = if (day.isEmpty()) daily else 0) else this
    val calendar = if (trustedWeek != null && trustedWeek > week) baseline.copy(week = trustedWeek, weekly = if (week.isEmpty()) weekly else 0) else baseline
    if (seconds == 0L) return calendar
    // Watching adds to every counter and clears rest; idle time only adds to rest, and reaching
    // restSeconds (e.g. 300 of 300) clears continuous.
    return if (watching) calendar.copy(daily = calendar.daily + seconds, weekly = calendar.weekly + seconds, continuous = calendar.continuous + seconds, rest = 0, total = calendar.total + seconds) else {
        val rest = calendar.rest + seconds
        calendar.copy(continuous = if (rest >= policy.restSeconds) 0 else calendar.continuous, rest = rest)
    }
}

/**
 * Limits are checked daily, then weekly, then continuous, so the first one reached gives the code;
 * null means none is reached.
 */
internal fun BudgetLedger.exhausted(policy: LocalBudget): String? = when {
    policy.hasDailyLimit && daily >= policy.dailySeconds -> "DAILY_BUDGET_EXHAUSTED"
    policy.weeklySeconds > 0 && weekly >= policy.weeklySeconds -> "WEEKLY_BUDGET_EXHAUSTED"
    // Under a TIMED_REST plan the continuous limit is never reported.
    policy.continuousSeconds > 0 && continuous >= policy.continuousSeconds && policy.plan?.continuousMode != "TIMED_REST" -> "CONTINUOUS_BUDGET_EXHAUSTED"
    else -> null
}
