package app.tvinfo.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.tvinfo.core.ControlLatch
import app.tvinfo.core.DeviceTimeSettings
import app.tvinfo.core.ManualLockState
import app.tvinfo.core.RuleArrangement
import app.tvinfo.core.ViewerDefaults
import app.tvinfo.core.ViewerSession
import app.tvinfo.core.ViewingRelief
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ScheduledExecutorService
import kotlin.math.max

class LocalControl private constructor(private val context: Context) {
    private val worker: ScheduledExecutorService
    private val boot: String
    private val authority: ServiceAuthority
    private var state: JSONObject
    @Volatile
    private var timeSettings: DeviceTimeSettings
    private var latch: ControlLatch
    private var manual: ManualLockState
    private var relief: ViewingRelief
    private var viewer: ViewerSession
    private var viewerSnapshotScope: String? = null
    private var viewerDefaults: ViewerDefaults
    private var viewerAnnounceUntil = 0L
    private var applyingViewerCommand = false
    private var arrangement: RuleArrangement? = null
    private var last: Long

    companion object {
        @Volatile private var instance: LocalControl? = null
        /**
         * Double-checked so only one instance is built. It keeps the application context, so no
         * Activity is held past its lifetime.
         */
        fun get(context: Context): LocalControl = instance ?: synchronized(this) { instance ?: LocalControl(context.applicationContext).also { instance = it } }
    }

    /**
     * Runs on the worker so it reads state in the same order as other work. The caller blocks
     * until the worker finishes.
     */
    fun defaultViewerCategory(): String = worker.submit(Callable {
        val scope = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId").orEmpty()
        viewerDefaults.forDevice(scope)
    }).get()

    fun applyViewerMode(remote: JSONObject) = worker.execute {
        // Returns early when the current non-empty device scope matches the one stored for
        // recovery.
        if (state.optString("viewerRecoveryScope") == viewer.deviceScope && viewer.deviceScope.isNotEmpty()) return@execute
        val credentials = NativeState(context).read().optJSONObject("credentials") ?: return@execute
        val scope = credentials.optString("deviceId") ?: return@execute
        // A category is remembered only when the parent app applied this exact desired command and
        // the command's phase is APPLIED.
        remote.optJSONObject("applied")
            ?.takeIf {
                it.optString("source") == "PARENT_APP" &&
                    remote.optJSONObject("desired")?.optString("commandId") == it.optString("commandId") &&
                    remote.optJSONObject("desired")?.optString("phase") == "APPLIED"
            }
            ?.let {
                viewerDefaults = viewerDefaults.remember(scope, it.optString("category"), remote.optLong("revision"))
            }
        viewerSnapshotScope = scope
        val desired = remote.optJSONObject("desired") ?: run {
            tick()
            persist(); return@execute
        }
        // Commands in a terminal phase are not applied again. Timing and state are still
        // refreshed.
        if (desired.optString("phase") in listOf("EXPIRED", "REJECTED", "APPLIED")) {
            tick()
            persist(); return@execute
        }
        val current = NativeState(context).read().optJSONObject("credentials") ?: return@execute
        val currentScope = current.optString("deviceId") ?: return@execute
        if (viewer.deviceScope != currentScope) viewer = ViewerSession(currentScope)
        val command = desired.viewerCommand()
        // While the service is not allowed, the fence rises to this revision, so the check below
        // skips the command later.
        if (!authority.allowed()) {
            state.put("serviceViewerFence", max(state.optLong("serviceViewerFence"), command.revision))
            persist(); return@execute
        }
        // A command runs only if its revision is above both the handled revision and the fence.
        if (command.revision > max(viewer.handledRevision, state.optLong("serviceViewerFence"))) {
            // The flag is cleared in finally, so a throw cannot leave it set.
            applyingViewerCommand = true
            try {
                tick()
                // Usage up to this point is flushed before the mode changes, so it is counted
                // under the old session.
                flushUsageBoundary(currentScope)
                val elapsed = SystemClock.elapsedRealtime()
                last = elapsed
                val result = viewer.apply(command, boot, elapsed, viewerNow(elapsed), manual.active, viewerStartNow(elapsed))
                viewer = result.session
                if (result.applied && command.category != "ADULT") {
                    // Falls back to 0 when no viewer time is known.
                    val now = viewerNow(elapsed) ?: 0L
                    suppressAdultSegment(now)
                    arrangement?.effective(now)?.viewerAt(
                        now,
                        timeSettings.timezone
                    )
                        ?.let { effective -> state.put("ruleSafeCategory", command.category).put("ruleSafeUntil", effective.until) }
                }
                if (result.applied) {
                    viewerDefaults = viewerDefaults.remember(currentScope, command.category, command.revision)
                }
                // Adult mode drops the child-safe rule hint and any child allowances. It also
                // opens an 8 s announcement window.
                if (result.applied && viewer.adult) {
                    state.remove("ruleSafeCategory"); state.remove("ruleSafeUntil")
                    clearChildAllowances()
                    viewerAnnounceUntil = elapsed + 8_000
                }
                queueViewerReport(
                    when {
                        result.scheduled -> "SCHEDULED"
                        result.applied -> "APPLIED"
                        else -> "REJECTED"
                    },
                    result.reason,
                    command.commandId,
                    command.revision
                )
                persist()
            } finally {
                applyingViewerCommand = false
            }
            // Only reached when the block above did not throw.
            tick()
        }
    }

    private fun clearChildAllowances() {
        latch = latch.copy(allowanceId = "", allowanceUntil = 0L)
        // Only relief that is applied is marked restored. Pending relief keeps its state.
        if (relief.mode != "NONE" && relief.phase == "APPLIED")
            relief = relief.copy(mode = "NONE", phase = "RESTORED")
    }

    private fun discardRemoteAllowances(): Boolean {
        var discarded = false
        if (viewer.adult || viewer.appointment != null) {
            // Raising the fences stops discarded revisions from being applied again. The epoch
            // bump starts a fresh session for the same scope.
            state.put("serviceViewerFence", max(state.optLong("serviceViewerFence"), viewer.handledRevision))
            viewer = ViewerSession(viewer.deviceScope, viewer.epoch + 1)
            state.remove("viewerLatestReport")
            discarded = true
        }
        if (relief.mode != "NONE") {
            state.put("serviceReliefFence", max(state.optLong("serviceReliefFence"), relief.revision))
            relief = ViewingRelief()
            discarded = true
        }
        return discarded
    }

    fun beginAdultWithPin(
        seconds: Int,
        cutoffMinute: Int? = null,
        onResult: (String?) -> Unit = {}
    ) = beginAdult(seconds, cutoffMinute, AdminSession.valid(), onResult)

    fun beginAdultWithoutPin(
        seconds: Int,
        cutoffMinute: Int? = null,
        onResult: (String?) -> Unit = {}
    ) =
        beginAdult(seconds, cutoffMinute, false, onResult)

    private fun beginAdult(
        seconds: Int,
        cutoffMinute: Int?,
        sessionPinVerified: Boolean,
        onResult: (String?) -> Unit
    ) = worker.execute {
        val error = runCatching {
            if (!authority.localActionsAllowed()) throw IllegalStateException("SERVICE_INACTIVE")
            val requiresPin = viewerRequiresPinNow()
            // Without a PIN requirement, viewer preferences must have been saved, meaning the
            // revision is above 0.
            val verified = if (!requiresPin) {
                (state.optJSONObject("viewerPreferences")?.optLong("revision", 0) ?: 0) > 0
            } else {
                sessionPinVerified
            }
            if (!verified) throw IllegalStateException("LOCAL_PIN_REQUIRED")
            val pairedNow = NativeState(context).read().optJSONObject("credentials")
                ?: throw IllegalStateException("PAIRING_REQUIRED")
            // A device that needs to reconnect counts as unpaired.
            if (NativeState(context).read().optBoolean("needsReconnect"))
                throw IllegalStateException("PAIRING_REQUIRED")
            if (!state.optBoolean("viewerAllowed")) throw IllegalStateException("FEATURE_DISABLED")
            val scope = pairedNow.getString("deviceId")
            if (viewer.deviceScope != scope) viewer = ViewerSession(scope)
            tick()
            flushUsageBoundary(scope)
            val elapsed = SystemClock.elapsedRealtime()
            val now = viewerNow(elapsed) ?: throw IllegalStateException("VIEWER_TIME_REQUIRED")
            last = elapsed
            val prefs = state.optJSONObject("viewerPreferences")
            val timezone = timeSettings.timezone
            // The Long multiply avoids Int overflow. For example, 3600 s gives 3,600,000 ms.
            var effectiveEnd = now + seconds * 1000L
            // A cutoff minute of -1 skips the viewing-window cutoff.
            if (cutoffMinute != -1) {
                // The end is clamped to the viewing window's end. It fails if no window is open
                // now.
                if (prefs?.optBoolean("cutoffEnabled") == true) {
                    effectiveEnd = minOf(
                        effectiveEnd,
                        viewerWindowNow()?.endAt(now) ?: throw IllegalStateException("VIEWER_OUTSIDE_WINDOW")
                    )
                }
            }
            // The pending appointment is captured before startLocally replaces the session, so it
            // can still be reported as rejected.
            val appointment = viewer.appointment
            viewer = viewer.startLocally(
                UUID.randomUUID().toString(),
                boot,
                elapsed,
                now,
                seconds,
                effectiveEnd,
                sessionPinVerified,
                requiresPin,
                prefs?.optLong("revision", 0) ?: 0,
                manual.active,
                timezone
            )
            appointment?.let {
                queueViewerReport(
                    "REJECTED",
                    "MODE_CHANGED",
                    it.command.commandId,
                    it.command.revision
                )
            }
            clearChildAllowances()
            viewerAnnounceUntil = elapsed + 8_000
            queueViewerReport()
            persist(); tick()
        }.exceptionOrNull()?.message
        // The result goes to the main thread. A null value means success.
        Handler(Looper.getMainLooper()).post { onResult(error) }
    }

    fun cancelViewerAppointment(onResult: ((String?) -> Unit)? = null) = worker.execute {
        val error = runCatching {
            viewer.appointment?.let {
                viewer = viewer.copy(appointment = null)
                queueViewerReport("REJECTED", "USER_CANCELLED", it.command.commandId, it.command.revision)
                persist()
                tick()
            }
        }.exceptionOrNull()?.let { it.message ?: "LOCAL_STATE_ERROR" }
        Handler(Looper.getMainLooper()).post { onResult?.invoke(error) }
    }

}
