package app.tvinfo.core

/**
 * Releases a daily-budget lock once the ledger is back inside the daily limit,
 * clearing its reason, period labels and last field.
 */
fun ControlLatch.afterChildQuotaChange(
    ledger: BudgetLedger,
    budget: LocalBudget,
): ControlLatch = if (
    locked &&
    reason == "DAILY_BUDGET_EXHAUSTED" &&
    !(budget.hasDailyLimit && ledger.daily >= budget.dailySeconds)
) {
    copy(locked = false, reason = "", periodDay = "", periodWeek = "", lockedWindow = null)
} else {
    this
}
