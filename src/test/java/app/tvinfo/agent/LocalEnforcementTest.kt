/*
 * Checks a 120 s daily limit on a paired TV. 30 s watched brings no warning, the last minute shows
 * a countdown, and at 120 s the lock overlay shows its reason and resume time, while the watched
 * seconds wait in the usage queue.
 */
package app.tvinfo.agent

import app.tvinfo.agent.LocalRig.overlayShows
import app.tvinfo.agent.LocalRig.serverTimeIs
import app.tvinfo.agent.LocalRig.watch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J8: LocalControl's tick on a paired TV that has received no service entitlement. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class LocalEnforcementTest {
    @Test fun dailyLimitWarnsInTheLastMinuteThenLocksWithItsReasonAndQueuesUsageAndState() {
        val control = LocalRig.paired()
        control.serverTimeIs("2026-12-16T20:00:00")
        control.applyRemote(1, 120, 0, 0, null, null, null)

        // 30 s watched leaves 90 s, more than the one-minute warning window.
        control.watch(30)
        assertEquals(30, control.status().getLong("dailySeconds"))
        assertFalse("no warning with 90 s left", overlayShows("今日观看时间还剩"))

        // After 61 s, 59 s remain, and the warning shows that number.
        control.watch(31)
        assertTrue("warning in the last minute", overlayShows("今日观看时间还剩 59 秒"))
        assertFalse(control.status().getBoolean("locked"))

        // 59 more seconds make 120, the whole budget, so the lock replaces the warning.
        control.watch(59)
        val state = control.status()
        assertTrue(state.getBoolean("locked"))
        assertEquals("DAILY_BUDGET_EXHAUSTED", state.getString("reason"))
        assertEquals(120, state.getLong("dailySeconds"))
        assertEquals(120, state.getLong("dailyLimitSeconds"))
        assertEquals(LocalRig.VIDEO, state.getString("currentApp"))
        assertTrue(overlayShows("今天的观看约定已结束"))
        assertTrue(overlayShows("需要继续观看，可请家长加时。"))
        // The resume time is the next local midnight.
        assertTrue(overlayShows("恢复时间：12-17 00:00"))
        assertFalse("the warning gives way to the lock", overlayShows("今日观看时间还剩"))

        // All 120 watched seconds are pending, in one or more queued entries.
        val usage = control.usageDiagnostics()
        assertTrue(usage.toString(), usage.getLong("pendingCount") >= 1)
        assertEquals(usage.toString(), 120, usage.getLong("pendingSeconds"))
    }
}
