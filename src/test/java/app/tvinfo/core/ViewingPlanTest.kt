/*
 * Checks ViewingPlan validation and window lookup, RestGate's remaining rest, and how
 * PlanLedger.advancePlan charges time, rolls over the day, blocks apps and picks one reason. The
 * fixture plan has an "am" window on weekdays 1 and 2 from minute 540 to 600 with a 3600 s budget,
 * and a "pm" window on weekday 1 from 1080 to 1140 with a 60 s budget. App "a" has a 60 s daily
 * budget, and rest is TIMED_REST with 300 s. The tick helper charges 10 watched seconds of app "a"
 * at minute 545 on weekday 1, with trusted day, server time 1_000_000, boot "b" and elapsed
 * 100_000.
 */
package app.tvinfo.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewingPlanTest {
    private val am = ViewingWindow("am", listOf(1, 2), 540, 600, 3600)
    private val pm = ViewingWindow("pm", listOf(1), 1080, 1140, 60)
    private val plan = ViewingPlan(listOf(am, pm), listOf(AppDailyBudget("a", 60)), "TIMED_REST", 300)
    private val day = "2026-01-05"
    /**
     * These windows have a zero budget, since only their days and minutes matter to the overlap
     * checks.
     */
    private fun w(id: String, days: List<Int>, start: Int, end: Int) = ViewingWindow(id, days, start, end, 0)

    @Test fun windowsOverlapOnlyOnOtherDays() {
        assertTrue(plan.valid())
        // A window may start at minute 600, where "am" ends. A window that overlaps at minute 599
        // is allowed only on a weekday "am" does not use, and sharing weekday 2 makes the plan
        // invalid.
        assertTrue(plan.copy(windows = listOf(am, w("x", listOf(1), 600, 660))).valid())
        assertTrue(plan.copy(windows = listOf(am, w("x", listOf(3), 599, 620))).valid())
        assertFalse(plan.copy(windows = listOf(am, w("x", listOf(2, 3), 599, 620))).valid())
    }

    @Test fun invalidFieldsAreRefused() {
        // Each copy breaks exactly one rule: rest above 1800, an unknown mode, a repeated window
        // id, a repeated app, an app budget of 59, or a window budget one above the window's
        // 3600-second span. Others have empty, out-of-range or repeated weekdays, an empty window
        // (540 to 540), an end past 1440, or 29 windows that otherwise do not overlap.
        listOf(plan.copy(restSeconds = 1801), plan.copy(continuousMode = "SOFT"),
            plan.copy(windows = listOf(am, pm.copy(id = "am"))), plan.copy(appBudgets = listOf(AppDailyBudget("a", 60), AppDailyBudget("a", 120))),
            plan.copy(appBudgets = listOf(AppDailyBudget("a", 59))),
            plan.copy(windows = listOf(am.copy(budgetSeconds = 3601))), plan.copy(windows = listOf(am.copy(weekdays = emptyList()))),
            plan.copy(windows = listOf(am.copy(weekdays = listOf(8)))), plan.copy(windows = listOf(am.copy(weekdays = listOf(1, 1)))),
            plan.copy(windows = listOf(am.copy(startMinute = 600))), plan.copy(windows = listOf(am.copy(endMinute = 1441))),
            plan.copy(windows = (0 until 29).map { w("w$it", listOf(it % 7 + 1), it * 10, it * 10 + 5) }),
        ).forEach { assertFalse(it.toString(), it.valid()) }
    }

    @Test fun windowAtIsHalfOpen() {
        assertEquals(am, plan.windowAt(2, 540))
        // Minute 600 falls outside because the end is exclusive. Weekday 3 is not one of am's
        // days, and a null weekday or minute finds nothing.
        assertEquals(listOf(null, null, null, null), listOf(plan.windowAt(2, 600), plan.windowAt(3, 540), plan.windowAt(2, null), plan.windowAt(null, 540)))
    }

    @Test fun restGateRemaining() {
        val g = RestGate("b", 10_000, 50_000, 300)
        // On the same boot the elapsed end is used, rounded up to whole seconds: 10_000 − 8_500 =
        // 1_500 ms gives 2. On another boot the wall end is used instead (50_000 − 45_000 gives
        // 5), and with no wall time the full 300 s remain.
        assertEquals(listOf(2L, 0L, 5L, 300L), listOf(g.remaining("b", 8_500, null), g.remaining("b", 11_000, null),
            g.remaining("c", 0, 45_000), g.remaining("c", 0, null)))
    }

    private fun tick(ledger: PlanLedger = PlanLedger(day), seconds: Long = 10, watching: Boolean = true, app: String? = "a",
        minute: Int? = 545, server: Long? = 1_000_000, trusted: String? = day, continuous: Long = 0, confirmed: Long? = null,
        early: Boolean = false) =
        ledger.advancePlan(seconds, watching, app, trusted, 1, minute, server, "b", 100_000, plan, continuous, 600, confirmed, early)

    @Test(expected = IllegalArgumentException::class)
    fun stepAddsAtMostAMinute() { tick(seconds = 61) }

    @Test fun watchingChargesAppAndWindow() {
        // The 10 seconds go to both the app (5 to 15) and the current window (7 to 17).
        val r = tick(PlanLedger(day, mapOf("a" to 5), mapOf("am" to 7)))
        assertEquals(PlanResult(PlanLedger(day, mapOf("a" to 15), mapOf("am" to 17)), appUsed = 15, windowUsed = 17, window = am), r)
    }

    @Test fun dayRollover() {
        val used = PlanLedger("2026-01-04", mapOf("b" to 90), mapOf("am" to 9), setOf("b"), blockedAppsDay = "2026-01-04")
        // Usage from an earlier day is cleared completely.
        assertEquals(PlanLedger(day), tick(used, watching = false).ledger)
        // A ledger with no day is adopted as today, keeping its counts and blocked apps.
        assertEquals(used.copy(day = day, blockedAppsDay = day), tick(used.copy(day = "", blockedAppsDay = ""), watching = false).ledger)
    }

    @Test fun staleBlockedAppsDropped() {
        // Blocked apps given without a blockedAppsDay for today are dropped.
        assertEquals(PlanLedger(day), tick(PlanLedger(day, blockedApps = setOf("b")), watching = false).ledger)
    }

    @Test fun appBudgetBlocksApp() {
        val r = tick(PlanLedger(day, mapOf("a" to 50)))
        // 50 + 10 reaches app a's 60 s budget, so the app is blocked and stamped with today.
        assertEquals(Triple(setOf("a"), day, "APP_BUDGET_EXHAUSTED"), Triple(r.ledger.blockedApps, r.ledger.blockedAppsDay, r.reason))
    }

    @Test fun reasonOrder() {
        val pending = RestGate("b", 200_000, 0, 300)
        // 50 + 10 fills pm's 60 s budget, and that reason wins over a pending rest. The rest left
        // is (200_000 − 100_000) / 1000 = 100 s.
        val window = tick(PlanLedger(day, windows = mapOf("pm" to 50L), rest = pending), minute = 1085, app = null)
        assertEquals(Triple("WINDOW_BUDGET_EXHAUSTED", 100L, true), Triple(window.reason, window.restRemaining, window.hardWindowExhausted))
        val blocked = PlanLedger(day, mapOf("a" to 60), blockedApps = setOf("a"), blockedAppsDay = day)
        // A pending rest comes before untrusted time. No minute and no server time, or no trusted
        // day, make window time untrusted. An app blocked at minute 0 shows as outside the window
        // unless early is set, and then the app budget shows. A missing app is reported last.
        assertEquals(listOf("CONTINUOUS_REST", "WINDOW_TIME_UNTRUSTED", "WINDOW_TIME_UNTRUSTED", "OUTSIDE_ALLOWED_WINDOW",
            "APP_BUDGET_EXHAUSTED", "APP_IDENTITY_UNAVAILABLE"), listOf(tick(PlanLedger(day, rest = pending), minute = 0, server = null),
            tick(minute = 0, server = null), tick(trusted = null), tick(blocked, minute = 0), tick(blocked, minute = 0, early = true),
            tick(app = null)).map { it.reason })
    }

    @Test fun timedRestOpensGate() {
        val r = tick(continuous = 600)
        // Continuous time of 600 opens a 300 s gate at elapsed 100_000 + 300_000 and server time
        // 1_000_000 + 300_000. At 599 no gate opens.
        assertEquals(Triple(RestGate("b", 400_000, 1_300_000, 300), "CONTINUOUS_REST", 300L), Triple(r.ledger.rest, r.reason, r.restRemaining))
        assertNull(tick(continuous = 599).ledger.rest)
    }

    /**
     * The gate's elapsed end equals the tick's elapsed of 100_000.
     */
    private val done = PlanLedger(day, rest = RestGate("b", 100_000, 0, 300))

    @Test fun finishedGateEndsRest() {
        val r = tick(done, continuous = 600, confirmed = 300)
        // A confirmed 300 s matches the whole rest, so the gate closes with no reason, even though
        // continuous 600 would otherwise open a new one.
        assertEquals(Triple(true, null, ""), Triple(r.restFinished, r.ledger.rest, r.reason))
    }

    @Test fun shortConfirmedRestOpensRemainder() {
        val r = tick(done, confirmed = 120)
        // A confirmed 120 of 300 s leaves a new gate for the remaining 180 s: 100_000 + 180_000
        // and 1_000_000 + 180_000.
        assertEquals(false to RestGate("b", 280_000, 1_180_000, 180), r.restFinished to r.ledger.rest)
    }

}
