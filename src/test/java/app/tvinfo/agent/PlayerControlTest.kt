package app.tvinfo.agent

import android.app.AppOpsManager
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J24: the media session of the video app in front, seen through the notification listener's
 * MediaSessionManager, paused for a pause reminder and resumed after it. A TV with no service
 * entitlement received yet.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerControlTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Runs [call] as NativeAgent's executor does, while the video app answers the transport [action] with [answer]. */
    private fun <T> answered(controller: MediaController, action: Long, answer: Int, call: () -> T): T {
        val result = CompletableFuture.supplyAsync(call)
        val end = System.currentTimeMillis() + 10_000
        while (shadowOf(controller.transportControls).lastPerformedAction != action) {
            check(System.currentTimeMillis() < end) { "no transport action $action" }
            Thread.sleep(20)
        }
        shadowOf(controller).setPlaybackState(playbackState(answer))
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test fun aPauseReminderPausesThePlayingSessionAndResumesItWhenItEnds() {
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        LocalRig.inFront(LocalRig.VIDEO)
        val video = playingVideo(context)
        val player = PlayerControl(context)

        val paused = answered(video, PlaybackState.ACTION_PAUSE, PlaybackState.STATE_PAUSED) { player.pause("boot-1") }
        assertEquals("PLAYER_PAUSED", paused.reason)
        assertTrue(paused.ready)
        val resumed = answered(video, PlaybackState.ACTION_PLAY, PlaybackState.STATE_PLAYING) {
            player.release(paused.lease, "boot-1", true)
        }
        assertEquals("PLAYER_RESUMED", resumed)
        assertTrue(shadowOf(video).callbacks.isEmpty())

        // Another item started while paused: the lease is released without resuming it.
        val again = answered(video, PlaybackState.ACTION_PAUSE, PlaybackState.STATE_PAUSED) { player.pause("boot-1") }
        shadowOf(video).executeOnPlaybackStateChanged(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("PLAYER_RESUME_SKIPPED_STATE_CHANGED", player.release(again.lease, "boot-1", true))
    }
}

internal fun playbackState(state: Int) = PlaybackState.Builder().setState(state, 42_000, 1f)
    .setActions(PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY).build()

/** The video app's session, playing, listed to the app's notification listener. */
internal fun playingVideo(context: Context): MediaController =
    MediaController(context, MediaSession(context, "video").sessionToken).also {
        shadowOf(it).setPackageName(LocalRig.VIDEO)
        shadowOf(it).setPlaybackState(playbackState(PlaybackState.STATE_PLAYING))
        shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(it)
    }
