package app.tvinfo.core

/**
 * A persisted control latch is valid only in the period captured with it.
 * Once trusted time has advanced past that period (or reached it with no
 * recorded usage), the matching budget latch is cleared; otherwise the
 * latch's period marks are filled in from the ledger.
 */
fun ControlLatch.reconcilePeriod(
    ledger: BudgetLedger,
    plan: PlanLedger,
    trustedDay: String?,
    trustedWeek: String?,
): ControlLatch {
    // An unlocked latch has no period to reconcile and is returned as is.
    if (!locked) return this
    // Period keys are compared as strings, so they must sort in date order for these comparisons
    // to work.
    val dayAdvanced = trustedDay != null && ledger.day.isNotEmpty() && trustedDay >= ledger.day
    // With no recorded lock day, a window lock takes the plan's day and other locks take the
    // ledger's day.
    val lockDay = periodDay.ifEmpty {
        if (reason == "WINDOW_BUDGET_EXHAUSTED") plan.day else ledger.day
    }
    // The non-null assertion holds because dayAdvanced already requires trustedDay. A lock from an
    // earlier day clears once the day moves past it.
    val legacyDayAdvanced = dayAdvanced && lockDay.isNotEmpty() && trustedDay!! > lockDay
    // On the ledger's own day, a lock clears only if no daily usage has been recorded.
    val legacyDayNoUsage = dayAdvanced && trustedDay == ledger.day && ledger.daily == 0L
    val lockWeek = periodWeek.ifEmpty { ledger.week }
    val weekAdvanced = trustedWeek != null && ledger.week.isNotEmpty() && trustedWeek >= ledger.week
    val legacyWeekAdvanced = weekAdvanced && lockWeek.isNotEmpty() && trustedWeek!! > lockWeek
    val legacyWeekNoUsage = weekAdvanced && trustedWeek == ledger.week && ledger.weekly == 0L
    // Any other reason, including the usage-permission latch, skips clearing and only has its
    // marks filled.
    when (reason) {
        "WEEKLY_BUDGET_EXHAUSTED" -> if (legacyWeekAdvanced || legacyWeekNoUsage) {
            return copy(locked = false, reason = "", periodDay = "", periodWeek = "", lockedWindow = null)
        }
        "DAILY_BUDGET_EXHAUSTED" -> if (legacyDayAdvanced || legacyDayNoUsage) {
            return copy(locked = false, reason = "", periodDay = "", periodWeek = "", lockedWindow = null)
        }
        "WINDOW_BUDGET_EXHAUSTED" -> if (legacyDayAdvanced ||
            (legacyDayNoUsage && plan.day == trustedDay && plan.windows.isEmpty())
        ) {
            return copy(locked = false, reason = "", periodDay = "", periodWeek = "", lockedWindow = null)
        }
        "CONTINUOUS_BUDGET_EXHAUSTED" -> if (legacyDayAdvanced ||
            (legacyDayNoUsage && ledger.continuous == 0L)
        ) {
            return copy(locked = false, reason = "", periodDay = "", periodWeek = "", lockedWindow = null)
        }
    }
    // Each mark is filled only while its period has reached the ledger's period. A non-empty mark
    // keeps its value.
    return copy(
        periodDay = if (dayAdvanced) lockDay else periodDay,
        periodWeek = if (weekAdvanced) lockWeek else periodWeek,
    )
}

/**
 * A window-end lock belongs to exactly one window of the plan. It is cleared
 * only once the trusted day matches the lock's day, the window has ended and
 * the window is still part of the plan; otherwise the lock is returned
 * unchanged.
 */
fun ControlLatch.reconcileWindow(
    plan: ViewingPlan?,
    trustedDay: String?,
    minute: Int?,
): ControlLatch {
    val window = lockedWindow
    // A null plan or a null window list means the window is not in the plan, so the lock stays. A
    // window has ended once minute is at least endMinute.
    if (window == null || !locked ||
        reason != "WINDOW_BUDGET_EXHAUSTED" ||
        trustedDay == null ||
        trustedDay != periodDay ||
        minute == null || minute < window.endMinute ||
        plan == null || plan.windows?.contains(window) != true
    ) return this
    return copy(locked = false, reason = "", periodDay = "", periodWeek = "", lockedWindow = null)
}

/**
 * A missing Usage Access grant sets the usage-permission latch; that latch is
 * cleared only once the grant is no longer required or has been restored, and
 * an unrelated lock is left untouched.
 */
fun ControlLatch.reconcileUsagePermission(
    required: Boolean,
    granted: Boolean,
): ControlLatch {
    if (locked && reason == "USAGE_PERMISSION_REQUIRED" && (!required || granted)) {
        return copy(locked = false, reason = "", periodDay = "", periodWeek = "")
    }
    // An existing budget lock is not replaced, and the permission latch waits until that lock
    // clears.
    if (!locked && required && !granted) {
        return copy(locked = true, reason = "USAGE_PERMISSION_REQUIRED")
    }
    return this
}
