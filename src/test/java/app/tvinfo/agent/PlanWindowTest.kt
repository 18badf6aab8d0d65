/*
 * Drives LocalControl through LocalRig with a plan of two Wednesday windows and a 120 s daily
 * budget for the video app. The short window runs 20:00 to 20:05 with 60 s of viewing, and the
 * evening window follows until 21:00. Watching 60 s from 20:03 exhausts the short window. Looper
 * time then reaches 20:05 and the lock lifts. Another 60 s uses up the app budget, which locks
 * that app only, while another app stays watchable with the latch still set.
 */
package app.tvinfo.agent

import android.os.Looper
import app.tvinfo.agent.LocalRig.overlayShows
import app.tvinfo.agent.LocalRig.serverTimeIs
import app.tvinfo.agent.LocalRig.settle
import app.tvinfo.agent.LocalRig.watch
import app.tvinfo.core.AppDailyBudget
import app.tvinfo.core.ViewingPlan
import app.tvinfo.core.ViewingWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** J8: plan windows and app budgets as LocalControl applies them (Wednesday, Asia/Shanghai). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class PlanWindowTest {
    /**
     * Times are minutes after midnight: 1200 is 20:00, 1205 is 20:05 and 1260 is 21:00. Day 3 is
     * Wednesday per the class comment. The last argument is the window's seconds; the evening
     * window's 0 does not lock it, since its first lock comes from the app budget.
     */
    private val plan = ViewingPlan(
        windows = listOf(ViewingWindow("short", listOf(3), 20 * 60, 20 * 60 + 5, 60), ViewingWindow("evening", listOf(3), 20 * 60 + 5, 21 * 60, 0)),
        appBudgets = listOf(AppDailyBudget(LocalRig.VIDEO, 120)),
    )

    @Test fun windowLockClearsWhenItsWindowEndsThenTheAppBudgetLocksOnlyThatApp() {
        val control = LocalRig.paired()
        control.serverTimeIs("2026-12-16T20:03:00")
        control.applyRemote(1, 0, 0, 0, plan, null, null)
        control.watch(60)
        var state = control.status()
        assertEquals("WINDOW_BUDGET_EXHAUSTED", state.getString("reason"))
        assertEquals(60, state.getLong("windowUsedSeconds"))
        assertTrue(overlayShows("这个时段的观看时间已用完"))
        assertTrue(overlayShows("今天 20:05 进入下一儿童可看时段。"))

        // 20:03 plus 60 s watched is 20:04; 59 s more brings the clock to 20:05, the start of the
        // evening window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        control.settle()
        state = control.status()
        assertFalse("20:05, the window is over: " + state, state.getBoolean("locked"))
        assertFalse(overlayShows("这个时段的观看时间已用完"))

        // The video app now has 60 + 60 = 120 s for the day, its whole budget.
        control.watch(60)
        state = control.status()
        assertEquals("APP_BUDGET_EXHAUSTED", state.getString("reason"))
        assertEquals(1, state.getInt("appLockedCount"))
        assertTrue(overlayShows("这个应用的观看约定已结束"))

        // Only the app's lock applies, so the latch stays set while locked turns false.
        LocalRig.inFront("com.example.other")
        control.watch(1)
        state = control.status()
        assertFalse("another app may still be watched: " + state, state.getBoolean("locked"))
        assertTrue(state.getBoolean("latched"))
    }
}
