/*
 * Checks the weekly lock across a week boundary. Server time is set three minutes before Monday
 * 00:00, a remote policy is applied, and a minute of watching exhausts the week. Moving the main
 * looper clock to just short of the boundary and then past it shows the lock holding, then lifting
 * with a zeroed weekly count.
 */
package app.tvinfo.agent

import android.os.Looper
import app.tvinfo.agent.LocalRig.overlayShows
import app.tvinfo.agent.LocalRig.serverTimeIs
import app.tvinfo.agent.LocalRig.settle
import app.tvinfo.agent.LocalRig.watch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** J8: a weekly lock holds to the end of the week in the family's zone and lifts at Monday 00:00. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class WeeklyRolloverTest {
    @Test fun weeklyLockLiftsWhenTheNewWeekBegins() {
        val control = LocalRig.paired()
        control.serverTimeIs("2026-12-20T23:57:00")
        control.applyRemote(1, 0, 60, 0, null, null, null)
        control.watch(60)
        assertEquals("WEEKLY_BUDGET_EXHAUSTED", control.status().getString("reason"))
        assertTrue(overlayShows("本周的观看时间已用完"))
        assertTrue(overlayShows("恢复时间：12-21 00:00"))

        // The 100 s step has to stay short of the boundary and the further 20 s has to cross it,
        // so the lift is pinned to within 20 seconds of Monday 00:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        control.settle()
        assertTrue("still Sunday", control.status().getBoolean("locked"))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        control.settle()
        val state = control.status()
        assertFalse(state.toString(), state.getBoolean("locked"))
        assertEquals("", state.getString("reason"))
        assertFalse(overlayShows("本周的观看时间已用完"))
        control.watch(3)
        assertEquals("the new week counts from zero", 3, control.status().getLong("weeklySeconds"))
    }
}
