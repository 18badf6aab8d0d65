/*
 * Unit-tests the core budget rules. It covers how BudgetLedger counts watching and rest and rolls
 * over by day and week, which limit of a LocalBudget is reported exhausted first, and how a child
 * quota caps the daily limit. It also covers how a ControlLatch lock is marked with its period,
 * cleared by the reconcile methods and lifted by a temporary override. Tests compare whole data
 * objects, using assertSame where a rule must hand back its input unchanged.
 */
package app.tvinfo.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class BudgetLatchTest {
    /**
     * Limits are in seconds. The rest tests rely on restSeconds being 30, and the exhausted tests
     * rely on 100, 500 and 50.
     */
    private val policy = LocalBudget(dailySeconds = 100, weeklySeconds = 500, continuousSeconds = 50, restSeconds = 30)
    private val d1 = "2026-01-05"
    private val d2 = "2026-01-06"
    /**
     * d2 lies in d1's week while d8 starts the next one, and this is how the tests label days and
     * weeks.
     */
    private val d8 = "2026-01-12"
    private val open = ControlLatch()
    private fun lock(reason: String, day: String = "", week: String = "") = ControlLatch(true, reason, periodDay = day, periodWeek = week)
    /**
     * A marked daily lock carrying revision 7 and an override on boot b. released is what it
     * becomes when freed, and it keeps those override fields.
     */
    private val daily = ControlLatch(true, "DAILY_BUDGET_EXHAUSTED", 7, "b", 9, d1, d1, ViewingWindow("w", listOf(1), 0, 60, 0))
    private val released = ControlLatch(policyRevision = 7, overrideBoot = "b", overrideUntilElapsed = 9)
    private fun ControlLatch.period(ledger: BudgetLedger, day: String = d1, week: String = d1, plan: PlanLedger = PlanLedger()) =
        reconcilePeriod(ledger, plan, day, week)

    @Test fun watchingCharges() {
        // Ten seconds watched from a rest of 20 adds 10 to each counter and drops rest to 0.
        assertEquals(BudgetLedger(d1, d1, 10, 10, 10, 0, 10), BudgetLedger(d1, d1, rest = 20).advance(10, true, d1, d1, policy))
    }

    @Test fun restEndsTheContinuousRun() {
        val l = BudgetLedger(continuous = 40, rest = 15)
        // Rest only ends the run on reaching restSeconds. 15 + 14 = 29 keeps continuous at 40,
        // while 15 + 15 = 30 zeroes it.
        assertEquals(BudgetLedger(continuous = 40, rest = 29), l.advance(14, false, null, null, policy))
        assertEquals(BudgetLedger(continuous = 0, rest = 30), l.advance(15, false, null, null, policy))
    }

    @Test(expected = IllegalArgumentException::class)
    fun stepCoversAtMostAMinute() { BudgetLedger().advance(61, true, null, null, policy) }

    @Test fun laterDayOrWeekZeroesItsCounter() {
        val l = BudgetLedger(d1, d1, daily = 90, weekly = 400)
        // Moving to d2 in the same week zeroes daily only, and d8 zeroes both. Earlier labels are
        // ignored and the same ledger comes back.
        assertEquals(BudgetLedger(d2, d1, weekly = 400), l.advance(0, true, d2, d1, policy))
        assertEquals(BudgetLedger(d8, d8), l.advance(0, true, d8, d8, policy))
        assertEquals(l, l.advance(0, true, "2026-01-04", "2025-12-29", policy))
    }

    @Test fun firstDayKeepsUnlabelledCounts() {
        assertEquals(BudgetLedger(d1, d1, 90, 400), BudgetLedger(daily = 90, weekly = 400).advance(0, true, d1, d1, policy))
    }

    @Test fun exhaustedOrder() {
        val all = BudgetLedger(daily = 100, weekly = 500, continuous = 50)
        // Daily is checked before weekly, and weekly before continuous. A counter equal to its
        // limit counts as exhausted, while one second under does not.
        assertEquals(listOf("DAILY_BUDGET_EXHAUSTED", "WEEKLY_BUDGET_EXHAUSTED", "CONTINUOUS_BUDGET_EXHAUSTED", null),
            listOf(all, all.copy(daily = 99), all.copy(daily = 99, weekly = 499), BudgetLedger(daily = 99, weekly = 499, continuous = 49))
                .map { it.exhausted(policy) })
    }

    @Test fun zeroLimitsAreUnlimited() {
        assertNull(BudgetLedger(daily = 86_400, weekly = 604_800, continuous = 86_400).exhausted(LocalBudget()))
        // With an active child quota, a daily limit of 0 means none left rather than unlimited.
        assertEquals("DAILY_BUDGET_EXHAUSTED", BudgetLedger().exhausted(LocalBudget(todayChildQuotaActive = true)))
    }

    @Test fun timedRestNeverExhaustsContinuous() {
        assertNull(BudgetLedger(continuous = 50).exhausted(policy.copy(plan = ViewingPlan(continuousMode = "TIMED_REST"))))
    }

    @Test fun standbyOnOneBootSettlesFullRest() {
        val l = BudgetLedger(continuous = 40, rest = 3)
        assertEquals(BudgetLedger(continuous = 0, rest = 30), l.settleStandby(StandbyRest("b", 0), "b", 30_000, policy))
        // 30_000 ms elapsed on the same boot matches restSeconds 30 and settles a full rest. One
        // millisecond less, or a standby recorded on another boot, returns the ledger untouched.
        assertSame(l, l.settleStandby(StandbyRest("b", 0), "b", 29_999, policy))
        assertSame(l, l.settleStandby(StandbyRest("c", 0), "b", 30_000, policy))
    }

    @Test fun childQuotaChangeReleasesDailyLock() {
        // Dropping under the 100-second daily limit frees the lock. At 100 the lock stays, and the
        // weekly lock shown also stays.
        assertEquals(released, daily.afterChildQuotaChange(BudgetLedger(daily = 99), policy))
        assertSame(daily, daily.afterChildQuotaChange(BudgetLedger(daily = 100), policy))
        val weekly = daily.copy(reason = "WEEKLY_BUDGET_EXHAUSTED")
        assertSame(weekly, weekly.afterChildQuotaChange(BudgetLedger(), policy))
    }

    @Test fun childRestReleasesContinuousLock() {
        val continuous = daily.copy(reason = "CONTINUOUS_BUDGET_EXHAUSTED")
        assertEquals(released, ViewerSession().afterChildRest(continuous, BudgetLedger(continuous = 49), policy))
        assertSame(continuous, ViewerSession().afterChildRest(continuous, BudgetLedger(continuous = 50), policy))
        assertSame(daily, ViewerSession().afterChildRest(daily, BudgetLedger(), policy))
    }

    private val quota = ChildQuotaPolicy(3, d1, "Asia/Shanghai", 3600)

    @Test fun childQuotaPolicyValidity() {
        assertTrue(quota.valid() && quota.copy(seconds = null).valid())
        // Revision 0 is rejected, as are seconds of 3601 or 86_460, a date without zero padding,
        // and zones that are not known region IDs. Null seconds is still valid.
        listOf(quota.copy(revision = 0), quota.copy(seconds = 3601), quota.copy(seconds = 86_460), quota.copy(localDate = "2026-1-05"),
            quota.copy(timezone = "UTC+8"), quota.copy(timezone = "Mars/Base")).forEach { assertFalse(it.toString(), it.valid()) }
    }

    @Test fun childQuotaCapOnItsDayAndZone() {
        val base = LocalBudget(dailySeconds = 7200)
        assertEquals(base.copy(dailySeconds = 3600, todayChildQuotaActive = true), quota.budget(base, d1, d1, "Asia/Shanghai"))
        // A mismatch of the first day, the second day or the zone, or a quota without seconds,
        // returns base itself.
        listOf(quota.budget(base, d2, d1, "Asia/Shanghai"), quota.budget(base, d1, d1, "UTC"), quota.budget(base, d1, d2, "Asia/Shanghai"),
            quota.copy(seconds = null).budget(base, d1, d1, "Asia/Shanghai")).forEach { assertSame(base, it) }
    }

    @Test fun untrustedDayCapNeverRaisesALimit() {
        // Without the first day, a matching second day caps an unlimited budget at 3600 but leaves
        // a tighter 1800 as it is. A non-matching second day leaves daily at 0.
        assertEquals(3600, quota.budget(LocalBudget(), null, d1, "Asia/Shanghai").dailySeconds)
        val tight = LocalBudget(dailySeconds = 1800)
        assertSame(tight, quota.budget(tight, null, d1, "Asia/Shanghai"))
        assertEquals(0L, quota.budget(LocalBudget(), null, d2, "Asia/Shanghai").dailySeconds)
    }

    @Test fun dailyLockClearsOnLaterDayOrWithoutUsage() {
        assertEquals(open, lock("DAILY_BUDGET_EXHAUSTED", d1).period(BudgetLedger(d1, d1, daily = 10), d2, d1))
        assertEquals(open, lock("DAILY_BUDGET_EXHAUSTED").period(BudgetLedger(d1, d1)))
    }

    @Test fun lockWithUsageIsMarkedOnceTrustedTimeReachesTheLedger() {
        val l = lock("DAILY_BUDGET_EXHAUSTED")
        // Marking waits until the reconcile day reaches the ledger's day. With the ledger on d2
        // and today on d1, the lock is returned unchanged.
        assertEquals(lock("DAILY_BUDGET_EXHAUSTED", d1, d1) to l, l.period(BudgetLedger(d1, d1, 10, 10)) to l.period(BudgetLedger(d2, d2, 10, 10)))
    }

    @Test fun weeklyLockClearsNextWeek() {
        val l = lock("WEEKLY_BUDGET_EXHAUSTED", d1, d1)
        assertEquals(open, l.period(BudgetLedger(d1, d1, 10, 10), d8, d8))
        assertEquals(l, l.period(BudgetLedger(d1, d1, 10, 10), d2, d1))
    }

    @Test fun windowLockTakesPlanDay() {
        val l = BudgetLedger(d2, d1, 5, 5)
        // The plan ledger's d1 is behind today's d2, so the window lock clears. The daily lock,
        // judged by the d2 ledger with usage, holds.
        assertEquals(open, lock("WINDOW_BUDGET_EXHAUSTED").reconcilePeriod(l, PlanLedger(d1), d2, d1))
        assertTrue(lock("DAILY_BUDGET_EXHAUSTED").reconcilePeriod(l, PlanLedger(d1), d2, d1).locked)
    }

    @Test fun windowLockClearsWithoutWindowUse() {
        val l = lock("WINDOW_BUDGET_EXHAUSTED", d1)
        assertEquals(open, l.reconcilePeriod(BudgetLedger(d1, d1), PlanLedger(d1), d1, d1))
        assertTrue(l.reconcilePeriod(BudgetLedger(d1, d1), PlanLedger(d1, windows = mapOf("w" to 10)), d1, d1).locked)
    }

    @Test fun continuousLockClearsWithoutARun() {
        val l = lock("CONTINUOUS_BUDGET_EXHAUSTED", d1)
        assertEquals(open, l.period(BudgetLedger(d1, d1)))
        assertTrue(l.period(BudgetLedger(d1, d1, continuous = 5)).locked)
    }

    @Test fun otherReasonsOnlyMarked() {
        // Reconciling the period does not clear this reason here. It only stamps the ledger's
        // labels, even on later reconcile days.
        assertEquals(lock("USAGE_PERMISSION_REQUIRED", d1, d1),
            lock("USAGE_PERMISSION_REQUIRED").period(BudgetLedger(d1, d1), "2026-01-20", "2026-01-19"))
    }

    private val window = ViewingWindow("w", listOf(1), 600, 660, 600)
    private val windowLock = ControlLatch(true, "WINDOW_BUDGET_EXHAUSTED", periodDay = d1, lockedWindow = window)

    @Test fun windowLockClearsAfterItsWindowEnds() {
        val plan = ViewingPlan(listOf(window))
        // 660 is where the lock opens. It comes back as is at 659, on another day, with no day,
        // when the plan's window has budget 60, or with no plan.
        assertEquals(open, windowLock.reconcileWindow(plan, d1, 660))
        listOf(windowLock.reconcileWindow(plan, d1, 659), windowLock.reconcileWindow(plan, d2, 700), windowLock.reconcileWindow(plan, null, 700),
            windowLock.reconcileWindow(ViewingPlan(listOf(window.copy(budgetSeconds = 60))), d1, 700), windowLock.reconcileWindow(null, d1, 700))
            .forEach { assertSame(windowLock, it) }
    }

    @Test fun usagePermissionLatch() {
        val permission = lock("USAGE_PERMISSION_REQUIRED", d1, d1)
        assertEquals(lock("USAGE_PERMISSION_REQUIRED"), open.reconcileUsagePermission(true, false))
        assertSame(open, open.reconcileUsagePermission(false, false))
        assertSame(daily, daily.reconcileUsagePermission(true, false))
        // The pair (true, false) keeps a permission lock, or sets one on an open latch. Any other
        // pair clears a permission lock.
        assertEquals(listOf(open, open, permission), listOf(permission.reconcileUsagePermission(true, true),
            permission.reconcileUsagePermission(false, false), permission.reconcileUsagePermission(true, false)))
    }

    @Test fun overrideLiftsEnforcementOnItsBoot() {
        val l = lock("DAILY_BUDGET_EXHAUSTED").allowTemporarily(true, "b", 1_000, 60)
        // Sixty minutes from elapsed 1_000 ms end at 1_000 + 60 × 60_000 = 3_601_000, where
        // enforcement returns. Another boot is enforced at once, and the open latch is not
        // enforced.
        assertEquals(listOf(false, true, true, false), listOf(l.enforced("b", 3_600_999), l.enforced("b", 3_601_000),
            l.enforced("c", 2_000), open.enforced("c", 0)))
    }
}
