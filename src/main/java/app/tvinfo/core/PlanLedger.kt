/*
 * Advances a per-day usage ledger by one tick of at most 60 seconds and picks a reason, if any,
 * for stopping viewing. advancePlan first rolls the ledger to a later trusted day. It then adds
 * the tick to the current app and active window totals, blocks apps whose budget is met, and
 * maintains the rest gate. The ledger is immutable, and the updated copy comes back inside
 * PlanResult for the next call.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

/**
 * Serializable so the ledger can be stored between ticks; day and blockedAppsDay hold day strings
 * that are compared as plain strings.
 */
@Serializable
data class PlanLedger(
    val day: String = "",
    val apps: Map<String, Long> = emptyMap(),
    val windows: Map<String, Long> = emptyMap(),
    val blockedApps: Set<String> = emptySet(),
    val rest: RestGate? = null,
    val blockedAppsDay: String = "",
)

fun PlanLedger.advancePlan(
    seconds: Long,
    watching: Boolean,
    appPackage: String?,
    trustedDay: String?,
    weekday: Int?,
    minute: Int?,
    server: Long?,
    boot: String,
    elapsed: Long,
    plan: ViewingPlan?,
    continuous: Long,
    continuousLimit: Long,
    confirmedRestSeconds: Long? = null,
    earlyChild: Boolean = false
): PlanResult {
    require(seconds in 0..60)
    /**
     * A new day is taken only from a trustedDay that sorts after the stored day, so a null or
     * earlier day leaves totals intact. When the stored day was empty, existing totals are kept
     * and stamped with the new day instead of cleared.
     */
    val changedDay = trustedDay?.takeIf { it > day }
    var state = if (changedDay == null) this else copy(
        day = changedDay,
        apps = if (day.isEmpty()) apps else emptyMap(),
        windows = if (day.isEmpty()) windows else emptyMap(),
        blockedApps = if (day.isEmpty()) blockedApps else emptySet(),
        blockedAppsDay = if (day.isEmpty() && blockedApps.isNotEmpty()) changedDay else ""
    )
    // Blocked apps without a recorded day and without usage today are treated as stale
    val staleBlockedApps = state.blockedAppsDay.isEmpty() && trustedDay != null &&
        trustedDay == state.day && state.day.isNotEmpty() && state.apps.isEmpty()
    if (staleBlockedApps) state = state.copy(blockedApps = emptySet())
    val active = plan?.windowAt(weekday, minute)
    if (watching && appPackage != null) state = state.copy(apps = state.apps + (appPackage to (state.apps[appPackage] ?: 0) + seconds))
    if (watching && active != null) state = state.copy(windows = state.windows + (active.id to (state.windows[active.id] ?: 0) + seconds))
    /**
     * Blocking accumulates here: an app whose total reaches its budget, e.g. 3600 used against
     * 3600 allowed, is added and is not removed until the day changes.
     */
    state = state.copy(blockedApps = state.blockedApps + ((plan?.appBudgets ?: emptyList())
        .filter { (state.apps[it.appPackage] ?: 0) >= it.seconds }
        .map { it.appPackage }))
    if (state.blockedApps.isNotEmpty() && state.blockedAppsDay.isEmpty()) state = state.copy(blockedAppsDay = state.day)
    val pending = state.rest
    /**
     * A gate left by another boot with no server deadline is restarted for this boot. It runs its
     * full duration again from the current elapsed and server clocks.
     */
    if (pending != null && pending.boot != boot && pending.untilServer == 0L && server != null) {
        state = state.copy(rest = RestGate(boot, elapsed + pending.durationSeconds * 1_000L, server + pending.durationSeconds * 1_000L, pending.durationSeconds))
    }
    var windowJustExhausted = false
    val existingRest = state.rest
    /**
     * restDue reflects the gate before this tick, so a gate that finishes now cannot start a new
     * timed rest in the same call.
     */
    val restDue = existingRest != null
    var restRemaining = existingRest?.remaining(boot, elapsed, server) ?: 0
    val restJustCompleted = existingRest != null && restRemaining == 0L
    val requiredRest = plan?.restSeconds ?: 300L
    /**
     * A completed gate ends only when confirmed rest reaches the plan's rest, 300 s by default, or
     * when no confirmation is given. For example, 300 required and 120 confirmed reissues a 180 s
     * gate, and at least 1 s is reissued.
     */
    val restFinished = restJustCompleted && (confirmedRestSeconds == null || confirmedRestSeconds >= requiredRest)
    if (restJustCompleted && !restFinished) {
        restRemaining = (requiredRest - (confirmedRestSeconds ?: 0)).coerceAtLeast(1)
        state = state.copy(rest = RestGate(
            boot = boot,
            untilElapsed = elapsed + restRemaining * 1_000L,
            untilServer = server?.plus(restRemaining * 1_000L) ?: 0,
            durationSeconds = restRemaining
        ))
    }
    if (restFinished) state = state.copy(rest = null)
    if (!restDue && plan?.continuousMode == "TIMED_REST" && continuousLimit > 0 && continuous >= continuousLimit) {
        state = state.copy(rest = RestGate(boot, elapsed + plan.restSeconds * 1_000L,
            server?.plus(plan.restSeconds * 1_000L) ?: 0, plan.restSeconds))
        restRemaining = plan.restSeconds
    }
    if (active != null && active.budgetSeconds > 0 && (state.windows[active.id] ?: 0) >= active.budgetSeconds) {
        windowJustExhausted = true
    }
    /**
     * Reasons are checked in priority order and only the first match is reported; an empty string
     * means no reason applies.
     */
    val reason = when {
        windowJustExhausted -> "WINDOW_BUDGET_EXHAUSTED"
        restRemaining > 0 -> "CONTINUOUS_REST"
        // A plan with windows needs both server time and a trusted day before window checks are
        // trusted.
        plan?.windows?.isNotEmpty() == true && (server == null || trustedDay == null) -> "WINDOW_TIME_UNTRUSTED"
        plan?.windows?.isNotEmpty() == true && active == null && !earlyChild -> "OUTSIDE_ALLOWED_WINDOW"
        appPackage in state.blockedApps -> "APP_BUDGET_EXHAUSTED"
        appPackage == null && ((plan?.appBudgets?.isNotEmpty() == true) || state.blockedApps.isNotEmpty()) -> "APP_IDENTITY_UNAVAILABLE"
        else -> ""
    }
    return PlanResult(state, reason, windowJustExhausted, restRemaining, restFinished,
        state.apps[appPackage] ?: 0, state.windows[active?.id] ?: 0, active)
}
