package app.tvinfo.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.tvinfo.core.DeviceTimeSettings
import app.tvinfo.core.RuleArrangement
import app.tvinfo.core.ServerClock
import app.tvinfo.core.ViewerSession
import app.tvinfo.core.ViewerWindow
import java.time.Instant
import java.util.concurrent.ScheduledExecutorService
import org.json.JSONArray
import org.json.JSONObject

class LocalControl private constructor(private val context: Context) {
    companion object {
        @Volatile private var instance: LocalControl? = null
        fun get(context: Context): LocalControl = instance ?: synchronized(this) {
            // The application context is held so the singleton never keeps an activity or service
            // context alive.
            instance ?: LocalControl(context.applicationContext).also { instance = it }
        }
    }

    private val worker: ScheduledExecutorService

    private val boot: String

    private val authority: ServiceAuthority

    private val clock: ServerClock

    private var state: JSONObject

    @Volatile private var timeSettings: DeviceTimeSettings

    private var viewer: ViewerSession

    private val viewerReports: JSONArray

    private var arrangement: RuleArrangement?

    private var last: Long
    fun handoffViewer(category: String, onResult: ((String?) -> Unit)?) {
        require(category in listOf("CHILD", "SHARED", "UNCONFIRMED"))
        // Every read and write of viewer, state and viewerReports runs on this worker, so they
        // need no further locking.
        worker.execute {
            val failure = runCatching {
                if (!authority.localActionsAllowed()) throw IllegalStateException("SERVICE_INACTIVE")
                    val credentials = NativeState(context).read().optJSONObject("credentials")
                    val scope = credentials?.optString("deviceId")?.takeIf { it.isNotBlank() }
                    ?: throw IllegalStateException("PAIRING_REQUIRED")
                    // A different paired deviceId starts a fresh session, so a session from an
                    // earlier pairing is never finished under the new scope.
                    if (viewer.deviceScope != scope) {
                        viewer = ViewerSession(scope)
                    }
                    tick()
                flushUsageBoundary(scope)
                    val bootMs = SystemClock.elapsedRealtime(); last = bootMs
                    // With no server time, start time plus elapsed boot time is used, clamped at
                    // zero so a smaller elapsed reading never moves time backwards.
                    val now = viewerNow(bootMs) ?: (viewer.startedAt + (bootMs - viewer.startedElapsed).coerceAtLeast(0L))
                    // Read before finish replaces viewer, so the pending appointment can still be
                    // reported as rejected afterwards.
                    val appointment = viewer.appointment
                    suppressAdultSegment(now)
                // The safe category is recorded only while a rule arrangement has a viewer rule
                // active at now.
                arrangement?.effective(now)?.viewerAt(now, timeSettings.timezone)?.let { active ->
                            state.put("ruleSafeCategory", category).put("ruleSafeUntil", active.until)
                        }
                    viewer = viewer.finish(category, "SAFE_SELECTOR", boot, bootMs, now, "HANDOFF")
                queueViewerReport()
                    appointment?.let {
                            queueViewerReport("REJECTED", "MODE_CHANGED", it.command.commandId, it.command.revision)
                        }
                    persist()
                    tick()
            }
            // A null error means success; an exception without a message becomes
            // LOCAL_STATE_ERROR.
            val error = failure.exceptionOrNull()?.let { it.message ?: "LOCAL_STATE_ERROR" }
                // The callback always runs on the main thread, on success or failure.
                Handler(Looper.getMainLooper()).post { onResult?.invoke(error) }
        }
    }

    /**
     * Copies are returned, filtered to the current deviceId, at most 100; callers cannot change
     * the queue through them.
     */
    fun pendingViewerReports(): List<JSONObject> = worker.submit<List<JSONObject>> {
            val credentials = NativeState(context).read().optJSONObject("credentials")
            val scope = credentials?.optString("deviceId").orEmpty()
            (0 until viewerReports.length()).map { JSONObject(viewerReports.getJSONObject(it).toString()) }
                .filter { it.optString("deviceScope") == scope }.take(100)
        }.get()

    fun acknowledgeViewerReport(report: JSONObject) { worker.submit<Unit> {
                val eventId = report.optString("eventId")
                    // Only the first report with a matching eventId is removed.
                    for (index in 0 until viewerReports.length()) if (viewerReports.getJSONObject(index).optString("eventId") == eventId) {
                            viewerReports.remove(index); persist(); break
                        }
            }.get()
    }

    private fun archiveViewerReport(report: JSONObject, reason: String) {
        val failures = state.optJSONArray("viewerReportFailures") ?: JSONArray()
        // The failure archive keeps at most 32 entries, dropping the oldest first.
        if (failures.length() >= 32) failures.remove(0)
        failures.put(JSONObject().put("report", report).put("reason", reason))
        state.put("viewerReportFailures", failures)
    }

    fun failViewerReport(report: JSONObject, reason: String, mismatch: Boolean) { worker.submit<Unit> {
                val scope = report.getString("deviceScope")
                // A report from another scope is left queued and unarchived.
                if (scope != viewer.deviceScope) return@submit
                val eventId = report.getString("eventId")
                    for (index in 0 until viewerReports.length()) if (viewerReports.getJSONObject(index).optString("eventId") == eventId) { viewerReports.remove(index); break }
                archiveViewerReport(report, reason)
                val latest = state.optJSONObject("viewerLatestReport")?.optString("eventId") == eventId
                if (latest) state.remove("viewerLatestReport")
                // Any of these conditions marks the scope for prepareViewerRecovery to rebuild the
                // report chain.
                if (report.optString("status") == "APPLIED" || mismatch || latest || viewer.adult && viewer.source == "LOCAL_SETTING" && viewer.preferencesRevision <= 0L) {
                    state.put("viewerRecoveryScope", scope)
                }
                persist()
            }.get()
    }

    fun prepareViewerRecovery(remote: JSONObject) { worker.submit<Unit> {
                if (!authority.allowed()) return@submit
                    val scope = viewer.deviceScope
                // Runs only after failViewerReport has flagged this same scope.
                if (scope.isEmpty() || state.optString("viewerRecoveryScope") != scope) return@submit
                    val epoch = remote.optJSONObject("applied")?.optLong("epoch", -1L) ?: -1L
                    val revision = remote.optLong("revision", -1L)
                    val bootMs = SystemClock.elapsedRealtime()
                    val now = clock.now(bootMs)
                    // Returns before any state changes if server time is unknown or the remote
                    // lacks epoch or revision.
                    if (now == null || epoch < 0 || revision < 0) return@submit
                    flushUsageBoundary(scope)
                    // Queued reports for this scope are archived and replaced by a single recovery report
                    for (index in viewerReports.length() - 1 downTo 0) {
                        val report = viewerReports.getJSONObject(index)
                        if (report.optString("deviceScope") == scope) {
                            archiveViewerReport(report, "SUPERSEDED_BY_RECOVERY")
                            // Walking backwards keeps indices not yet visited valid after a
                            // removal.
                            viewerReports.remove(index)
                        }
                    }
                    viewer = viewer.recoverReportChain(epoch, revision, boot, bootMs, now)
                    queueViewerReport(revision = revision)
                // The recovery report just queued is the last element.
                viewerReports.getJSONObject(viewerReports.length() - 1).put("recoveryExpectedEpoch", epoch)
                    state.put("viewerLatestReport", JSONObject(viewerReports.getJSONObject(viewerReports.length() - 1).toString()))
                    state.remove("viewerRecoveryScope")
                persist()
                    tick()
            }.get()
    }

    fun viewerHeartbeat(): JSONObject? = worker.submit<JSONObject?> {
            if (viewer.deviceScope.isEmpty()) return@submit null
            // Queues and persists a report first, so a heartbeat always has a latest report to
            // return.
            if (!state.has("viewerLatestReport")) { queueViewerReport(); persist() }
            state.optJSONObject("viewerLatestReport")?.let { JSONObject(it.toString()) }
        }.get()
    fun cacheViewerPreferences(value: JSONObject) {
        worker.execute {
                val scope = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId") ?: return@execute
            state.put("viewerPreferences", value).put("viewerPreferencesScope", scope)
            persist() }
    }
    fun deviceTimezone(): String = timeSettings.timezone

    fun viewerInfo(): JSONObject = worker.submit<JSONObject> {
            appliedJSON(viewer).also { json ->
                    viewer.appointment?.let { appointment ->
                            json.put("appointment", JSONObject()
                                    .put("startsAt", Instant.ofEpochMilli(appointment.command.startsAt).toString())
                                    .put("expiresAt", Instant.ofEpochMilli(appointment.command.expiresAt).toString())
                .put("timezone", appointment.command.timezone))
                        }
                }
        }.get()
    private fun viewerWindowNow(): ViewerWindow? {
        val preferences = state.optJSONObject("viewerPreferences") ?: return null
        if (!preferences.optBoolean("cutoffEnabled")) return null
            val array = preferences.optJSONArray("weekdays") ?: return null
            return ViewerWindow(
                    timeSettings.timezone,
                    preferences.optInt("startMinute", 540),
                    preferences.optInt("cutoffMinute", 990),
                    (0 until array.length()).map { array.getInt(it) },
            )
        }

    private fun viewerCutoffNow(): Int? = state.optJSONObject("viewerPreferences")?.takeIf { it.optBoolean("cutoffEnabled") }?.optInt("cutoffMinute", 990)

    fun viewerCutoffMinute(): Int? = worker.submit<Int?> { viewerCutoffNow() }.get()

    fun viewerWindowLabel(): String? = worker.submit<String?> {
            // With startMinute 540 and endMinute 990 this gives "09:00 – 16:30".
            viewerWindowNow()?.let { String.format("%02d:%02d – %02d:%02d", it.startMinute / 60, it.startMinute % 60, it.endMinute / 60, it.endMinute % 60) }
        }.get()

    private fun viewerRequiresPinNow(): Boolean {
        val scope = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId")
            ?: return true
        // A PIN is required unless preferences were cached for the current non-blank deviceId and
        // say otherwise.
        return if (scope.isNotBlank() && state.optString("viewerPreferencesScope") == scope) state.optJSONObject("viewerPreferences")?.optBoolean("requireTvPin", true) ?: true else true
    }

    fun viewerRequiresPin(): Boolean = worker.submit<Boolean> { viewerRequiresPinNow() }.get()

    fun viewerDefaultSeconds(): Int = worker.submit<Int> {
            (state.optJSONObject("viewerPreferences")?.optInt("defaultDurationSeconds", 7200) ?: 7200).coerceIn(15 * 60, 24 * 60 * 60)
        }.get()

    fun viewerAvailability(allowed: Boolean) { worker.execute {
            state.put("viewerAllowed", allowed)
            // The flag is persisted before the active viewer is revoked.
            persist(); if (!allowed) revokeViewer()
        }
    }
}
