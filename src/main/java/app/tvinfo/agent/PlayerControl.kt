/*
 * Pauses the media session a reminder should interrupt and later resumes it only if nothing has
 * moved in the meantime. pause asks selectReminderPlayer to choose among the active sessions,
 * using the foreground app derived from usage events, and confirms the pause by polling. It
 * returns a Lease holding the controller, a metadata fingerprint, the position and a registered
 * callback that flags drift and keeps re-pausing. release turns enforcement off and resumes only
 * an owned lease whose epoch, boot, foreground, session, fingerprint, state and position all still
 * match. It then unregisters the callback. observedPlaying and enforcePause run lighter checks on
 * the foreground package's sessions.
 */
package app.tvinfo.agent

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.tvinfo.core.PlayerSession
import app.tvinfo.core.SessionPlayback
import app.tvinfo.core.selectReminderPlayer
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

class PlayerControl(private val context: Context) {
    private val authority = ServiceAuthority.get(context)
    private val manager = context.getSystemService(MediaSessionManager::class.java)

    /**
     * owned is true only when pause itself stopped a playing session. changed and enforcing are
     * shared with the callback, which runs on the main looper.
     */
    data class Lease(
        val controller: MediaController,
        val boot: String,
        val metadata: String,
        val position: Long,
        val owned: Boolean,
        val serviceEpoch: Long,
        val changed: AtomicBoolean,
        val enforcing: AtomicBoolean,
        val callback: MediaController.Callback,
    )

    /**
     * ready is true for a lease or for a selection that needed no pause; every other reason means
     * the player is not held.
     */
    data class PauseResult(val lease: Lease?, val reason: String) {
        val ready: Boolean get() = lease != null || reason == "PLAYER_PAUSE_NOT_NEEDED"
    }

    /** Whether the media session listener is allowed to read the active sessions. */
    fun permitted(): Boolean = runCatching {
        manager.getActiveSessions(ComponentName(context, MediaAccessService::class.java)); true
    }.getOrDefault(false)

    /**
     * Replays the last 24 hours of usage events and keeps the last resumed package, cleared if
     * that same package then pauses. For example, resumed A, resumed B, paused A gives B, while
     * resumed B, paused B gives null. Returns null without usage access.
     */
    fun foreground(): String? {
        if (!usageGranted(context)) return null
        val now = System.currentTimeMillis()
        val events = context.getSystemService(UsageStatsManager::class.java).queryEvents(now - 86_400_000L, now)
        val event = UsageEvents.Event()
        var current: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            when (event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> current = event.packageName
                UsageEvents.Event.ACTIVITY_PAUSED -> if (current == event.packageName) current = null
            }
        }
        return current
    }

    private fun sessions(): List<MediaController> = runCatching {
        manager.getActiveSessions(ComponentName(context, MediaAccessService::class.java))
    }.getOrDefault(emptyList())

    /**
     * Treats this app and the default home launcher as idle surfaces; a failed launcher lookup
     * counts as not idle.
     */
    private fun idleSurface(packageName: String): Boolean {
        if (packageName == context.packageName) return true
        return runCatching {
            val launcher = context.packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY,
            )
            launcher?.activityInfo?.packageName == packageName
        }.getOrDefault(false)
    }

    /**
     * Hashes media id, title, duration and active queue item joined by "|" into lowercase hex,
     * with missing values written as "null". Comparing two hashes detects a change in any of these
     * four values.
     */
    private fun fingerprint(controller: MediaController): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(
            listOf(
                controller.metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID),
                controller.metadata?.getText(MediaMetadata.METADATA_KEY_TITLE),
                controller.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION),
                controller.playbackState?.activeQueueItemId,
            ).joinToString("|").toByteArray(),
        )
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun pause(boot: String): PauseResult {
        if (!authority.allowed()) return PauseResult(null, "SERVICE_INACTIVE")
        // The epoch is captured up front so the later epoch comparisons catch a service restart
        // between selection and the transport calls.
        val epoch = authority.epoch()
        if (!permitted()) return PauseResult(null, "MEDIA_PERMISSION_REQUIRED")
        val foregroundBeforeSelection = foreground()
            ?: return PauseResult(null, "FOREGROUND_UNKNOWN_OR_USAGE_PERMISSION_REQUIRED")
        // A SecurityException here maps to the permission reason, and any other failure maps to an
        // unconfirmed state.
        val frameworkSessions = try {
            manager.getActiveSessions(ComponentName(context, MediaAccessService::class.java))
        } catch (e: SecurityException) {
            return PauseResult(null, "MEDIA_PERMISSION_REQUIRED")
        } catch (e: Exception) {
            return PauseResult(null, "PLAYER_STATE_UNCONFIRMED")
        }
        val selection = selectReminderPlayer(
            foreground = foregroundBeforeSelection,
            sessions = frameworkSessions.map { session ->
                PlayerSession(
                    packageName = session.packageName,
                    playback = when (session.playbackState?.state) {
                        null -> SessionPlayback.UNKNOWN
                        PlaybackState.STATE_PLAYING -> SessionPlayback.PLAYING
                        PlaybackState.STATE_PAUSED -> SessionPlayback.PAUSED
                        PlaybackState.STATE_STOPPED,
                        PlaybackState.STATE_NONE,
                        PlaybackState.STATE_ERROR -> SessionPlayback.INACTIVE
                        else -> SessionPlayback.TRANSITIONING
                    },
                )
            },
            idleSurface = idleSurface(foregroundBeforeSelection),
            audioActive = runCatching {
                // If the audio check fails, audio is assumed active.
                context.getSystemService(AudioManager::class.java).isMusicActive
            }.getOrDefault(true),
        )
        if (selection.reason == "PLAYER_PAUSE_NOT_NEEDED") {
            // Even when no pause is needed, the foreground is read again so that a switch during
            // selection is reported rather than ignored.
            return if (foreground() == foregroundBeforeSelection) PauseResult(null, selection.reason)
            else PauseResult(null, "FOREGROUND_UNKNOWN_OR_USAGE_PERMISSION_REQUIRED")
        }
        // selection.index points back into frameworkSessions, which works because that same list
        // was mapped in order.
        val frameworkController = selection.index?.let { frameworkSessions[it] }
            ?: return PauseResult(null, selection.reason)
        if (foreground() != foregroundBeforeSelection) {
            return PauseResult(null, "FOREGROUND_UNKNOWN_OR_USAGE_PERMISSION_REQUIRED")
        }
        val playback = frameworkController.playbackState
        // Only playing or paused sessions proceed; buffering, other states or a missing state give
        // PLAYER_STATE_UNCONFIRMED.
        if (playback?.state !in listOf(PlaybackState.STATE_PLAYING, PlaybackState.STATE_PAUSED)) {
            return PauseResult(null, "PLAYER_STATE_UNCONFIRMED")
        }
        val playing = playback?.state == PlaybackState.STATE_PLAYING
        val metadata = fingerprint(frameworkController)
        if (playing) {
            // A zero result of actions and ACTION_PAUSE means the session does not advertise
            // pause.
            if ((frameworkController.playbackState?.actions ?: 0L) and PlaybackState.ACTION_PAUSE == 0L) {
                return PauseResult(null, "PLAYER_PAUSE_UNSUPPORTED")
            }
            // Authority and epoch are checked again just before the transport call.
            if (!authority.allowed() || authority.epoch() != epoch) return PauseResult(null, "SERVICE_INACTIVE")
            frameworkController.transportControls.pause()
            // Polls every 40 ms for up to 2 s, blocking the calling thread. The pause counts only
            // if the state reaches paused and the fingerprint is unchanged afterwards.
            val deadline = SystemClock.elapsedRealtime() + 2_000L
            while (SystemClock.elapsedRealtime() < deadline &&
                frameworkController.playbackState?.state != PlaybackState.STATE_PAUSED
            ) {
                Thread.sleep(40L)
            }
            val confirmedPlayback = frameworkController.playbackState
            if (confirmedPlayback?.state != PlaybackState.STATE_PAUSED ||
                metadata != fingerprint(frameworkController)
            ) {
                return PauseResult(null, "PLAYER_PAUSE_NOT_CONFIRMED")
            }
        }
        // Fingerprint and position are taken after the pause settles. An already-paused session is
        // leased too, but with owned false, so release leaves it paused.
        val startedMetadata = fingerprint(frameworkController)
        val position = frameworkController.playbackState?.position ?: 0L
        val changed = AtomicBoolean(false)
        val enforcing = AtomicBoolean(true)
        // Marks the lease as changed on any drift and re-pauses while enforcement is active.
        val callback = object : MediaController.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackState?) {
                // Example: with a lease position of 60 000 ms, a paused update at 61 500 ms drifts
                // by 1 500 ms and sets changed. The flag is never cleared, so a resume by someone
                // else still blocks the automatic resume after the re-pause.
                if (state == null || state.state != PlaybackState.STATE_PAUSED ||
                    abs(state.position - position) > 1_000L ||
                    fingerprint(frameworkController) != startedMetadata
                ) changed.set(true)
                if (enforcing.get() && authority.allowed() && authority.epoch() == epoch &&
                    state?.state == PlaybackState.STATE_PLAYING
                ) frameworkController.transportControls.pause()
            }

            override fun onMetadataChanged(metadata: MediaMetadata?) {
                if (fingerprint(frameworkController) != startedMetadata) changed.set(true)
            }

            override fun onSessionDestroyed() { changed.set(true) }
        }
        // Callbacks are posted to the main looper.
        frameworkController.registerCallback(callback, Handler(Looper.getMainLooper()))
        return PauseResult(
            Lease(
                frameworkController, boot, startedMetadata, position, playing, epoch,
                changed, enforcing, callback,
            ),
            if (playing) "PLAYER_PAUSED" else "PLAYER_ALREADY_PAUSED",
        )
    }

    fun release(lease: Lease?, boot: String, allowResume: Boolean): String {
        if (lease == null) return "PLAYER_RESUME_SKIPPED"
        val frameworkController = lease.controller
        // Enforcement is switched off first so the callback stops re-pausing before any resume
        // decision.
        lease.enforcing.set(false)
        try {
            // A lease on a session that was already paused is never resumed.
            if (!lease.owned) return "PLAYER_LEFT_PAUSED"
            // Every condition must hold, including the leased app still being in the foreground
            // and its session token still being active. A missing position reads as -10 000 ms,
            // which fails the 1 000 ms tolerance for any lease position above -9 000 ms.
            if (allowResume && authority.allowed() && authority.epoch() == lease.serviceEpoch &&
                lease.boot == boot && !lease.changed.get() &&
                foreground() == frameworkController.packageName &&
                sessions().any { it.sessionToken == frameworkController.sessionToken } &&
                fingerprint(frameworkController) == lease.metadata &&
                frameworkController.playbackState?.state == PlaybackState.STATE_PAUSED &&
                abs((frameworkController.playbackState?.position ?: -10_000L) - lease.position) <= 1_000L
            ) {
                // The callback is removed before play(), and the finally block removes it again on
                // every path.
                frameworkController.unregisterCallback(lease.callback)
                // Authority is checked once more between dropping the callback and sending play().
                if (!authority.allowed() || authority.epoch() != lease.serviceEpoch) {
                    return "PLAYER_RESUME_SKIPPED_SERVICE_INACTIVE"
                }
                // Uses the same 40 ms, 2 s polling as pause; not reaching playing within that
                // window gives PLAYER_RESUME_NOT_CONFIRMED.
                frameworkController.transportControls.play()
                val deadline = SystemClock.elapsedRealtime() + 2_000L
                while (SystemClock.elapsedRealtime() < deadline &&
                    frameworkController.playbackState?.state != PlaybackState.STATE_PLAYING
                ) {
                    Thread.sleep(40L)
                }
                return if (frameworkController.playbackState?.state == PlaybackState.STATE_PLAYING) {
                    "PLAYER_RESUMED"
                } else {
                    "PLAYER_RESUME_NOT_CONFIRMED"
                }
            }
        } finally {
            frameworkController.unregisterCallback(lease.callback)
        }
        // Reached when any of the resume conditions failed.
        return "PLAYER_RESUME_SKIPPED_STATE_CHANGED"
    }

    /** Returns whether the observed foreground package is playing, or null when that cannot be confirmed. */
    fun observedPlaying(foreground: String? = foreground()): Boolean? {
        // Any playing session gives true. A session in any state other than playing, paused or
        // stopped, including a missing state, gives null. false comes only when every session is
        // paused or stopped.
        if (!permitted()) return null
        val packageName = foreground ?: return null
        val packageSessions = sessions().filter { it.packageName == packageName }
        if (packageSessions.isEmpty()) return null
        if (packageSessions.any { it.playbackState?.state == PlaybackState.STATE_PLAYING }) return true
        if (packageSessions.any {
                it.playbackState?.state !in listOf(
                    PlaybackState.STATE_PAUSED,
                    PlaybackState.STATE_STOPPED,
                )
            }
        ) return null
        return false
    }

    /**
     * Pauses the playing sessions of the foreground package without resuming anything;
     * returns true only when all of its sessions were already paused.
     */
    fun enforcePause(): Boolean {
        if (!authority.allowed() || !permitted()) return false
        val packageName = foreground() ?: return false
        val packageSessions = sessions().filter { it.packageName == packageName }
        if (packageSessions.isEmpty()) return false
        // settled starts true only if every session is already paused. A stopped, buffering or
        // playing session makes the result false, and sessions that are neither paused nor playing
        // are left untouched.
        var settled = packageSessions.all {
            it.playbackState?.state == PlaybackState.STATE_PAUSED
        }
        packageSessions.filter { it.playbackState?.state == PlaybackState.STATE_PLAYING }.forEach { session ->
            if ((session.playbackState?.actions ?: 0L) and PlaybackState.ACTION_PAUSE != 0L &&
                authority.allowed()
            ) {
                session.transportControls.pause()
            }
            settled = false
        }
        return settled
    }
}
