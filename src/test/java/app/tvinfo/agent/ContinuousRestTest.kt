/*
 * Checks that a continuous-viewing lock stays latched through 200 s of standby and clears only
 * after 300 s of rest in all, leaving the continuous ledger at zero and counting viewing again
 * afterwards. The main looper stands in for the device clock: watch and idleFor move time, and
 * LocalRig's settle runs one LocalControl tick so each check sees that tick's effect.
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

/** J8: a continuous-viewing lock is lifted by rest (standby as AgentService reports it), not before. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class ContinuousRestTest {
    @Test fun continuousLockClearsOnceStandbyRestBringsTheLedgerUnderTheLimit() {
        val control = LocalRig.paired()
        control.serverTimeIs("2026-12-16T19:00:00")
        // Watching 60 s into this policy ends in CONTINUOUS_BUDGET_EXHAUSTED, so the fourth value
        // is the budget that the 60 watched seconds use up.
        control.applyRemote(1, 0, 0, 60, null, null, null)
        control.watch(60)
        assertEquals("CONTINUOUS_BUDGET_EXHAUSTED", control.status().getString("reason"))
        assertTrue(overlayShows("连续观看时间已用完"))

        // The TV goes to standby; AgentService's screen receiver hands the boundary to LocalControl.
        LocalRig.screen(false)
        control.screenBoundary(false)
        control.settle()
        // 200 s of screen-off time is short of the 300 s rest, so the latch must still hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200))
        control.settle()
        assertTrue("200 s of the 300 s rest", control.status().getBoolean("latched"))

        // The other 100 s bring standby to 300 s; the release is checked only once the screen is
        // back on and that boundary has been handed over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        control.settle()
        LocalRig.screen(true)
        control.screenBoundary(true)
        control.settle()
        val state = control.status()
        assertFalse(state.toString(), state.getBoolean("latched"))
        assertFalse(state.getBoolean("locked"))
        // Rest resets the ledger to 0, so the 5 s watched next read back as exactly 5.
        assertEquals(0, state.getLong("continuousUsedSeconds"))
        assertFalse(overlayShows("连续观看时间已用完"))
        control.watch(5)
        assertEquals("viewing counts again", 5, control.status().getLong("continuousUsedSeconds"))
    }
}
