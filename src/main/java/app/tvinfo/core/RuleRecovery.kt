/*
 * Checks whether a latched quota lock or an app block still matches current usage and limits, and
 * trims the plan ledger on resume. Each check compares a ledger counter with its configured
 * seconds, where a zero or absent limit no longer binds.
 */
package app.tvinfo.core

fun retainedQuotaLock(
  latch: ControlLatch,
  ledger: BudgetLedger,
  budget: LocalBudget,
  planLedger: PlanLedger,
  weekday: Int?,
  minute: Int?,
): Boolean {
  if (!latch.locked) return false
  // True means the latched limit is gone or not reached; TIMED_REST continuous locks are always
  // true, unknown reasons false.
  return when (latch.reason) {
    "DAILY_BUDGET_EXHAUSTED" -> !budget.hasDailyLimit || ledger.daily < budget.dailySeconds
    "CONTINUOUS_BUDGET_EXHAUSTED" ->
      budget.continuousSeconds == 0L ||
        ledger.continuous < budget.continuousSeconds ||
        (budget.plan?.continuousMode == "TIMED_REST")
    "WEEKLY_BUDGET_EXHAUSTED" -> budget.weeklySeconds == 0L || ledger.weekly < budget.weeklySeconds
    "WINDOW_BUDGET_EXHAUSTED" -> {
      val lockedWindow = latch.lockedWindow
      val windows = budget.plan?.windows
      when {
        // A locked window survives only while that exact budgeted window remains in the current plan.
        lockedWindow != null -> windows == null || !windows.contains(lockedWindow)
        // Without a locked window, fall back to the currently active quota.
        else -> {
          val window = budget.plan?.windowAt(weekday, minute)
          window == null ||
            window.budgetSeconds == 0L ||
            (planLedger.windows[window.id] ?: 0L) < window.budgetSeconds
        }
      }
    }
    else -> false
  }
}

fun staleApplicationLock(planLedger: PlanLedger, budget: LocalBudget, packageName: String?): Boolean {
  if (packageName == null || packageName !in planLedger.blockedApps) return false
  // A blocked package without an app budget counts as stale.
  val quota = budget.plan?.appBudgets?.firstOrNull { it.appPackage == packageName } ?: return true
  return (planLedger.apps[packageName] ?: 0L) < quota.seconds
}

fun PlanLedger.afterRuleResume(ledger: BudgetLedger, budget: LocalBudget): PlanLedger {
  val exhaustedApps =
    blockedApps.filterTo(mutableSetOf()) { packageName ->
      val quota = budget.plan?.appBudgets?.firstOrNull { it.appPackage == packageName }
      // E.g. quota 600: 600 used keeps the block, 599 drops it.
      quota != null && (apps[packageName] ?: 0L) >= quota.seconds
    }
  val continuousRestLatched =
    budget.continuousSeconds > 0 &&
      budget.plan?.continuousMode == "TIMED_REST" &&
      ledger.continuous >= budget.continuousSeconds
  // blockedAppsDay is blanked only when no block remains.
  return copy(
    blockedApps = exhaustedApps,
    blockedAppsDay = if (exhaustedApps.isEmpty()) "" else blockedAppsDay,
    rest = rest.takeIf { continuousRestLatched },
  )
}

/**
 * Needs a positive request newer than the handled one and a known trusted wall time.
 */
fun shouldResumeRules(requested: Long, handled: Long, trustedWall: Long?): Boolean =
  trustedWall != null && requested > 0 && requested > handled
