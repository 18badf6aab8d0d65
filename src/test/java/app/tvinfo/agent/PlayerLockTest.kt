/*
 * With a paired LocalControl and a playing video session registered, watching 61 s against the 60
 * given to applyRemote locks with DAILY_BUDGET_EXHAUSTED. It also sends a pause to the session in
 * front. Once the session reports paused, the next watch tick records the pause as confirmed.
 */
package app.tvinfo.agent

import android.content.Context
import android.media.session.PlaybackState
import androidx.test.core.app.ApplicationProvider
import app.tvinfo.agent.LocalRig.serverTimeIs
import app.tvinfo.agent.LocalRig.watch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J24 for a lock: LocalControl pauses the session playing in front (a TV with no entitlement received). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class PlayerLockTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun aLockPausesTheVideoPlayingInFront() {
        val control = LocalRig.paired()
        val video = playingVideo(context)
        control.serverTimeIs("2026-12-16T20:00:00")
        control.applyRemote(1, 60, 0, 0, null, null, null)
        control.watch(61)
        assertEquals("DAILY_BUDGET_EXHAUSTED", control.status().getString("reason"))
        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(video.transportControls).lastPerformedAction)
        // The session's answer is set first; LocalControl reads it on the next tick, which is the
        // 1 s watched below.
        shadowOf(video).setPlaybackState(playbackState(PlaybackState.STATE_PAUSED))
        control.watch(1)
        assertEquals("PAUSE_CONFIRMED", control.status().getString("playbackControl"))
    }
}
