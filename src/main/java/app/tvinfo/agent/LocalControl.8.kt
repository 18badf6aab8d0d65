package app.tvinfo.agent

import android.content.Context
import android.os.SystemClock
import app.tvinfo.core.BudgetLedger
import app.tvinfo.core.CalendarRebase
import app.tvinfo.core.ChildQuotaPolicy
import app.tvinfo.core.ControlLatch
import app.tvinfo.core.DeviceTimeSettings
import app.tvinfo.core.LocalBudget
import app.tvinfo.core.ManualLockState
import app.tvinfo.core.PlanLedger
import app.tvinfo.core.ServerClock
import app.tvinfo.core.UsageTimeline
import app.tvinfo.core.ViewerSession
import app.tvinfo.core.ViewingRelief
import app.tvinfo.core.manualLockDeliveryAllowed
import app.tvinfo.core.viewingInstant
import java.time.Instant
import java.util.concurrent.Callable
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ScheduledExecutorService
import kotlin.math.max

/**
 * Every mutable field is read and written on the worker thread. Public methods queue their work
 * there, and the report getters and acknowledgers block until it finishes.
 */
class LocalControl(
    private val context: Context
) {

    private val worker: ScheduledExecutorService
    private val boot: String
    private val authority: ServiceAuthority
    private val clock: ServerClock
    private var state: JSONObject
    private val usageTimeline: UsageTimeline
    @Volatile private var timeSettings: DeviceTimeSettings
    private var budget: LocalBudget
    private var ledger: BudgetLedger
    private var planLedger: PlanLedger
    private var latch: ControlLatch
    private var manual: ManualLockState
    private var relief: ViewingRelief
    private var viewer: ViewerSession
    private var deviceLedger: BudgetLedger
    private val reliefReports: JSONArray
    private val manualReports: JSONArray
    private var childQuota: ChildQuotaPolicy?
    private var last: Long


    /**
     * A pending appointment is dropped and reported as rejected even when no adult session is
     * running.
     */
    fun revokeViewer() = worker.execute {
        viewer.appointment?.let {
            viewer = viewer.copy(appointment = null)
            queueViewerReport("REJECTED", "AUTHORIZATION_REVOKED", it.command.commandId, it.command.revision)
            persist()
        }
        if (viewer.adult) {
            // Usage is flushed before the session is finished, so time up to revocation is still
            // counted under the adult session.
            flushUsageBoundary(viewer.deviceScope)
            val now = SystemClock.elapsedRealtime()
            // If viewerNow yields null, the session's own start time is used as the end time.
            viewer = viewer.finish("UNCONFIRMED", "DEFAULT", boot, now, viewerNow(now) ?: viewer.startedAt, "AUTHORIZATION_REVOKED")
            queueViewerReport()
            persist()
            tick()
        }
    }

    private fun queueReliefReport() {
        reliefReports.put(JSONObject()
            .put("deviceScope", relief.deviceScope)
            .put("grantId", relief.grantId)
            .put("revision", relief.revision)
            .put("state", relief.phase)
            .put("remainingSeconds", relief.remaining(boot, SystemClock.elapsedRealtime(), localRuleTime(SystemClock.elapsedRealtime())))
            .also { report ->
                if (relief.expiresAt > 0) report.put("expiresAt", Instant.ofEpochMilli(relief.expiresAt).toString())
            })
    }

    fun applyViewingRelief(remote: JSONObject) = worker.execute {
        val deviceId = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId") ?: return@execute
        val revision = remote.optLong("revision")
        val timeAuthority = authority.allowed()
        if (!timeAuthority) {
            // Only raise the fence, so this revision is never applied later.
            state.put("serviceReliefFence", max(state.optLong("serviceReliefFence"), revision))
            persist()
            return@execute
        }
        // The max with zero means a revision of zero or less is never applied.
        if (revision <= max(0L, state.optLong("serviceReliefFence"))) return@execute
        // A grant for a different device scope replaces the current one whatever its revision. For
        // the same scope, only a higher revision does.
        if (deviceId != relief.deviceScope || revision > relief.revision) {
            val now = SystemClock.elapsedRealtime()
            relief = relief.apply(
                grantId = remote.getString("grantId"),
                revision = revision,
                deviceScope = deviceId,
                mode = remote.getString("mode"),
                seconds = remote.optInt("durationSeconds"),
                applyBefore = viewingReliefMillis(remote, "applyBefore"),
                expiresAt = viewingReliefMillis(remote, "expiresAt"),
                boot = boot,
                elapsed = now,
                ruleTime = clock.now(now)
            )
            // Clearing the latch reason lets a lock caused by the earlier relief stop showing that
            // reason.
            if (relief.mode == "NONE") latch = latch.copy(reason = "", reasonAt = 0L)
            queueReliefReport()
            persist()
            tick()
        }
    }

    /**
     * A missing or blank field gives 0, which queueReliefReport treats as no expiry.
     */
    private fun viewingReliefMillis(data: JSONObject, field: String): Long =
        data.optString(field).takeIf { it.isNotBlank() }?.let { viewingInstant(it).toEpochMilli() } ?: 0L

    /**
     * Returns copies, so callers cannot change the queued reports. With no device id the list is
     * empty.
     */
    fun pendingReliefReports(): List<JSONObject> = worker.submit(Callable {
        val deviceId = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId").orEmpty()
        (0 until reliefReports.length()).map { JSONObject(reliefReports.getJSONObject(it).toString()) }.filter { deviceId.isNotEmpty() && it.optString("deviceScope") == deviceId }
    }).get()

    fun acknowledgeReliefReport(report: JSONObject) {
        worker.submit {
            for (index in 0 until reliefReports.length()) {
                val current = reliefReports.getJSONObject(index)
                // All four fields must match. Only the first matching report is removed.
                if (current.optString("deviceScope") == report.optString("deviceScope") && current.optString("grantId") == report.optString("grantId") && current.optLong("revision") == report.optLong("revision") && current.optString("state") == report.optString("state")) {
                    reliefReports.remove(index)
                    persist()
                    break
                }
            }
        }.get()
    }

    private fun queueManualReport() {
        manualReports.put(JSONObject()
            .put("deviceScope", manual.deviceScope)
            .put("lockId", manual.lockId)
            .put("revision", manual.revision)
            .put("state", manual.phase)
            .put("remainingSeconds", (manual.remainingMs + 999) / 1000))
    }

    fun applyManualLock(remote: JSONObject) = worker.execute {
        val revision = remote.optLong("revision")
        if (!authority.allowed()) {
            // Only raise the fence, so this revision is never applied later.
            state.put("serviceManualFence", max(state.optLong("serviceManualFence"), revision))
            persist()
            return@execute
        }
        if (revision <= state.optLong("serviceManualFence")) return@execute
        val deviceId = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId") ?: return@execute
        // The revision must exceed both the applied revision and the last rejected revision for
        // this device. Values stored under another scope count as 0.
        if (revision <= max(if (deviceId == manual.deviceScope) manual.revision else 0L, if (deviceId == state.optString("rejectedManualScope")) state.optLong("rejectedManualRevision") else 0L) || revision <= 0L) return@execute
        val active = remote.optBoolean("active")
        val now = SystemClock.elapsedRealtime()
        val ruleTime = clock.now(now)
        val arrangedAt = if (remote.has("deliverBy")) remote.optString("deliverBy") else null
        if (!manualLockDeliveryAllowed(active, arrangedAt, ruleTime)) return@execute
        // Activation needs a PIN and overlay access. Without them the revision is recorded as
        // rejected, so it is not retried, and a REJECTED report carrying the reason is queued.
        if (active && (!PinSecurity(context).configured() || !OverlayAccess.available(context))) {
            state.put("rejectedManualRevision", revision).put("rejectedManualScope", deviceId)
            manualReports.put(JSONObject().put("deviceScope", deviceId).put("lockId", remote.getString("lockId")).put("revision", revision).put("state", "REJECTED").put("remainingSeconds", 0).put("reason", "LOCK_PERMISSION_REQUIRED"))
            persist()
            return@execute
        }
        manual = manual.apply(
            lockId = remote.getString("lockId"),
            revision = revision,
            active = active,
            seconds = remote.getInt("durationSeconds"),
            boot = authority.boot,
            elapsed = now,
            ruleTime = ruleTime,
            deviceScope = deviceId
        )
        queueManualReport()
        persist()
        tick()
    }

    fun pendingManualReports(): List<JSONObject> = worker.submit(Callable {
        val deviceId = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId").orEmpty()
        (0 until manualReports.length()).map { JSONObject(manualReports.getJSONObject(it).toString()) }
            .filter { deviceId.isNotEmpty() && it.optString("deviceScope") == deviceId }
    }).get()

    fun acknowledgeManualReport(report: JSONObject) {
        worker.submit {
            for (index in 0 until manualReports.length()) {
                val current = manualReports.getJSONObject(index)
                if (current.optString("deviceScope") == report.optString("deviceScope") &&
                    current.optString("lockId") == report.optString("lockId") &&
                    current.optLong("revision") == report.optLong("revision") &&
                    current.optString("state") == report.optString("state")
                ) {
                    manualReports.remove(index)
                    persist()
                    break
                }
            }
        }.get()
    }

    fun syncTime(server: Long, requestElapsed: Long, responseElapsed: Long, settings: DeviceTimeSettings?) = worker.execute {
        // If the sync fails, nothing is changed or persisted.
        if (!clock.sync(server, requestElapsed, responseElapsed)) return@execute
        val elapsed = SystemClock.elapsedRealtime()
        val ruleTime = clock.now(elapsed)
        // Estimates server time at the last boundary. For example, ruleTime 1,000,000 with elapsed
        // 50,000 and last 20,000 gives 970,000.
        val cachedNow = ruleTime?.minus(elapsed - last)
        if (cachedNow != null && usageTimeline.synchronize(last, cachedNow)) {
            flushUsageBoundary(viewer.deviceScope)
        }
        state.put("viewerClockBoot", boot)
            .put("viewerClockElapsed", responseElapsed)
            .put("viewerClockWall", clock.now(responseElapsed))
            .put("viewerClockLower", clock.notBeforeNow(responseElapsed))
        if (settings != null && settings.supersedes(timeSettings)) {
            // Only a timezone change rebases the ledgers and latch. Both dates come from the same
            // instant, so days move from the old zone's calendar to the new one's.
            if (settings.timezone != timeSettings.timezone) {
                // Falls back to the raw server time when the clock cannot give a time.
                val reference = clock.now(SystemClock.elapsedRealtime()) ?: server
                val previousDate = timeSettings.at(reference).toLocalDate()
                val activeDate = settings.at(reference).toLocalDate()
                val rebase = CalendarRebase(previousDate, activeDate)
                ledger = rebase.budget(ledger)
                deviceLedger = rebase.budget(deviceLedger)
                planLedger = rebase.plan(planLedger)
                latch = rebase.latch(latch)
                state.put("adultDay", rebase.day(state.optString("adultDay")))
            }
            // Superseding settings are stored even when the timezone is unchanged.
            timeSettings = settings
            state.put("deviceTimezone", settings.timezone)
                .put("timeSettingsRevision", settings.revision)
                .put("timeSettingsScope", settings.deviceScope)
        }
        persist()
    }

    fun screenBoundary(interactive: Boolean) {
        // Read on the calling thread, so standby starts at the screen event rather than when the
        // worker runs the task.
        val now = SystemClock.elapsedRealtime()
        worker.execute {
            // An adult session on this boot enters standby when the screen goes off.
            if (!interactive && viewer.adult && viewer.bootId == boot && viewer.standbySince < 0) {
                viewer = viewer.copy(standbySince = now)
            }
            flushUsageBoundary(viewer.deviceScope)
            tick(interactive)
            // Set after the flush and tick, so the next sync measures from this boundary.
            last = SystemClock.elapsedRealtime()
            persist()
        }
    }

    /**
     * Null unless the scope is non-empty and equals the stored ruleArrangementScope.
     */
    private fun scopedChildQuota(deviceScope: String?): ChildQuotaPolicy? =
        childQuota.takeIf {
            deviceScope?.isNotEmpty() == true &&
                state.optString("ruleArrangementScope") == deviceScope
        }

}
