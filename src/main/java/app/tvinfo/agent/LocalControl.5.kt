package app.tvinfo.agent

import android.os.SystemClock
import app.tvinfo.core.DeviceTimeSettings
import app.tvinfo.core.ForegroundSamples
import app.tvinfo.core.ForegroundSlice
import app.tvinfo.core.LocalBudget
import app.tvinfo.core.LocalServiceTime
import app.tvinfo.core.ManualLockState
import app.tvinfo.core.RuleArrangement
import app.tvinfo.core.ServerClock
import app.tvinfo.core.UsageTimeline
import app.tvinfo.core.ViewerDefaults
import app.tvinfo.core.ViewerSession
import app.tvinfo.core.adultSegmentSuppressionUntil
import app.tvinfo.core.protocolJson
import app.tvinfo.core.scheduledViewerCategory
import app.tvinfo.core.viewingInstant
import java.util.UUID
import java.util.concurrent.ScheduledExecutorService
import kotlinx.serialization.encodeToString
import org.json.JSONArray
import org.json.JSONObject

class LocalControl {
    private var applyingViewerCommand = false
    private val worker: ScheduledExecutorService
    private val boot: String
    private val authority: ServiceAuthority
    private val clock: ServerClock
    private val journal: AgentJournal
    private val eventBoot: BootIdentity
    private var state: JSONObject
    private var pendingUsageEvent: JSONObject? = null
    private var pendingUsageScope: String? = null
    private val usageTimeline: UsageTimeline
    private val samples: ForegroundSamples

    @Volatile
    private var timeSettings: DeviceTimeSettings
    private var budget: LocalBudget
    private var manual: ManualLockState
    private var viewer: ViewerSession
    private var viewerSnapshotScope: String? = null
    private var viewerDefaults: ViewerDefaults
    private val viewerReports: JSONArray
    private var arrangement: RuleArrangement? = null
    private var appliedRevision: Long

    private fun suppressAdultSegment(wall: Long?, home: Boolean = false) {
        val current = arrangement ?: return
        val viewerApproval = wall?.let {
            current.effective(it).viewerAt(it, timeSettings.timezone)
        }
        val until = adultSegmentSuppressionUntil(
            wall,
            viewer.expiresAt.takeIf { viewer.adult && viewer.source == "RULE_PLAN" },
            viewerApproval,
            home,
        )
        // maxOf keeps the stored suppression end from ever moving earlier, so a shorter result
        // here cannot cut a longer suppression short.
        state.put("rulesSuppressedUntil", maxOf(state.optLong("rulesSuppressedUntil"), until))
    }

    private fun earlyChildActive(scope: String?, wall: Long?): Boolean {
        val window = arrangement?.earlyAt(wall, timeSettings.timezone) ?: return false
        // The early-child window counts only for the same scope, window id and viewer epoch while
        // the viewer is still CHILD. The elapsed deadline is only meaningful on the boot that set
        // it, so after a reboot the window stays active until its id or epoch no longer match.
        return scope != null &&
            state.optString("earlyChildScope") == scope &&
            state.optString("earlyChildId") == window.id &&
            state.optLong("earlyChildEpoch", -1) == viewer.epoch &&
            viewer.category == "CHILD" &&
            (
                state.optString("earlyChildBoot") != boot ||
                    SystemClock.elapsedRealtime() < state.optLong("earlyChildDeadline")
                )
    }

    private fun applyArrangementViewer(scope: String?, elapsed: Long, wall: Long?) {
        val current = arrangement ?: return
        // Only the scope the arrangement was stored for is driven by it.
        if (scope.isNullOrEmpty() || scope != state.optString("ruleArrangementScope")) return
        val sourcePlan = current.effective(wall)
        if (wall != null) budget = sourcePlan.budget(wall, timeSettings.timezone)
        val earlyWindow = current.earlyAt(wall, timeSettings.timezone)
        if (earlyWindow != null &&
            wall != null &&
            !applyingViewerCommand &&
            authority.localAllowed()
        ) {
            if (earlyChildActive(scope, wall)) return
            if (state.optString("earlyChildId") != earlyWindow.id &&
                wall < earlyWindow.applyBefore.viewingInstant().toEpochMilli() &&
                viewer.epoch == earlyWindow.viewerEpoch &&
                viewer.appointment == null &&
                !manual.active
            ) {
                // Usage is flushed before the viewer changes so the drained slices belong to the
                // outgoing viewer.
                flushUsageBoundary(scope)
                // This must run before finish, because suppressAdultSegment reads the current
                // viewer's adult flag, source and expiry.
                suppressAdultSegment(wall, earlyWindow.fromHome)
                viewer = viewer.finish(
                    "CHILD",
                    "RULE_PLAN",
                    boot,
                    elapsed,
                    wall,
                    "EARLY_CHILD_WINDOW",
                )
                state.put("earlyChildId", earlyWindow.id).put("earlyChildScope", scope)
                    .put("earlyChildEpoch", viewer.epoch)
                // The window end is turned into an elapsed deadline: wall 10:00, endsAt 10:30,
                // elapsed 5,000,000 gives 5,000,000 + 1,800,000 = 6,800,000.
                state.put("earlyChildBoot", boot).put(
                    "earlyChildDeadline",
                    elapsed + earlyWindow.endsAt.viewingInstant().toEpochMilli() - wall,
                )
                queueViewerReport()
                persist()
                return
            }
        }
        val approval = wall?.let { sourcePlan.viewerAt(it, timeSettings.timezone) }
        val home = current.home(wall, timeSettings.timezone)
        // An unknown wall clock counts as suppressed.
        val rulesSuppressed = wall == null ||
            wall < state.optLong("rulesSuppressedUntil")
        val alternateVerificationAvailable = !home &&
            !rulesSuppressed &&
            !manual.active &&
            authority.localAllowed()
        val safeCategory = state.optString("ruleSafeCategory")
            .takeIf {
                it in
                    setOf("CHILD", "SHARED", "UNCONFIRMED") &&
                    wall != null &&
                    wall < state.optLong("ruleSafeUntil")
            }
        val desired = scheduledViewerCategory(
            approval,
            safeCategory,
            alternateVerificationAvailable,
        )
        // A safe category already set by another source is left alone rather than being reissued
        // as RULE_PLAN.
        if (safeCategory != null && viewer.category == safeCategory &&
            viewer.source != "RULE_PLAN"
        ) {
            return
        }
        // An adult session not started by the plan is never replaced here. It is ended when wall
        // time is unknown or a manual lock is on, and otherwise only shortened to the approval
        // end.
        if (viewer.adult && viewer.source != "RULE_PLAN") {
            val until = approval?.until
            if (wall == null || manual.active) {
                flushUsageBoundary(scope)
                suppressAdultSegment(wall, false)
                viewer = viewer.finish(
                    "UNCONFIRMED",
                    "RULE_PLAN",
                    boot,
                    elapsed,
                    wall ?: viewer.startedAt,
                    "ARRANGEMENT_BOUNDARY",
                )
                queueViewerReport()
            } else if (until != null && viewer.expiresAt > until) {
                // Both clocks are clamped. With wall 1,000, until 4,000 and elapsed 50, the
                // elapsed deadline becomes at most 3,050.
                viewer =
                    viewer.copy(
                        deadlineElapsed = minOf(
                            viewer.deadlineElapsed,
                            elapsed + until - wall,
                        ),
                        expiresAt = until,
                    )
            }
            return
        }
        // This session already matches the approval, so no new session or report is issued.
        if (viewer.source == "RULE_PLAN" &&
            viewer.adult &&
            desired == "ADULT" &&
            approval != null &&
            viewer.expiresAt == approval.until
        ) return
        if (viewer.adult &&
            viewer.source == "RULE_PLAN" &&
            desired != "ADULT"
        ) {
            suppressAdultSegment(wall, home)
        }
        if (desired == "ADULT") {
            // These throw if ADULT is desired without a known wall time or approval.
            val verifiedWall = wall!!
            val until = approval!!.until
            flushUsageBoundary(scope)
            viewer = viewer.startWithPin(
                commandId = UUID.randomUUID().toString(),
                boot = boot,
                elapsed = elapsed,
                wall = verifiedWall,
                ttl = 86400,
                ruleUntil = until,
                explicitExpiry = true,
                quietHoursAfterTtl = false,
                timezone = timeSettings.timezone,
            ).copy(source = "RULE_PLAN", handledRevision = appliedRevision)
            queueViewerReport()
            return
        }
        // A plan-sourced session that already has the desired category needs no new session or
        // report.
        if (viewer.category == desired && viewer.source == "RULE_PLAN") return
        flushUsageBoundary(scope)
        viewer =
            viewer.finish(
                desired,
                "RULE_PLAN",
                boot,
                elapsed,
                wall ?: viewer.startedAt,
                "ARRANGEMENT_BOUNDARY",
            )
        queueViewerReport()
    }

    // Without server time, extrapolates from the last recorded wall clock if it was taken on this boot within a day.
    private fun viewerNow(elapsed: Long): Long? =
        clock.now(elapsed) ?: state.optLong("viewerClockElapsed").let { base ->
            val diff = elapsed - base
            if (state.optString("viewerClockBoot") == boot &&
                diff in 0L..86_400_000L
            ) {
                state.optLong("viewerClockWall") + diff
            } else {
                null
            }
        }

    private fun localRuleTime(
        elapsed: Long,
        time: LocalServiceTime? = authority.localTime(),
    ): Long? =
        time?.earliestMillis?.let { earliest -> earliest - (time.elapsed - elapsed) }
            ?: clock.now(elapsed)

    private fun viewerStartNow(elapsed: Long): Long? =
        clock.notBeforeNow(elapsed) ?: state.optLong("viewerClockElapsed").let { base ->
            val diff = elapsed - base
            // This uses the stored lower bound only when it exists, was taken on this boot and is
            // at most one day (86,400,000 ms) old.
            if (state.has("viewerClockLower") &&
                state.optString("viewerClockBoot") == boot &&
                diff in 0L..86_400_000L
            ) {
                state.optLong("viewerClockLower") + diff
            } else {
                null
            }
        }

    fun usageProtocol(
        scope: String,
        version: Int,
        observationVersion: Int = 0,
    ) {
        // State is changed on the worker thread, like the other state writes.
        worker.execute {
            // Versions are clamped to 0..1, so any higher version is treated as 1.
            state
                .put("usageContinuityScope", scope)
                .put("usageContinuityVersion", version.coerceIn(0, 1))
                .put("usageObservationVersion", observationVersion.coerceIn(0, 1))
            persist()
        }
    }

    private fun usageEvent(
        slice: ForegroundSlice,
        previous: JSONObject?,
        scope: String,
    ): JSONObject =
        UsageEventEncoder.encode(
            slice = slice,
            boot = boot,
            previous = previous,
            containsContinuation =
                state.optString("usageContinuityScope") == scope &&
                    state.optInt("usageContinuityVersion") >= 1,
            containsObservation =
                state.optString("usageContinuityScope") == scope &&
                    state.optInt("usageObservationVersion") >= 1,
            id = {
                eventBoot.event("USAGE_INTERVAL")
            },
        )

    private fun writeUsage(
        slices: List<ForegroundSlice>,
        scope: String?,
    ) {
        if (scope.isNullOrEmpty()) return
        // The pending event is only chained as "previous" within the same scope.
        val previous = pendingUsageEvent
            .takeIf { pendingUsageScope == scope }
        val prepared =
            slices.map { slice ->
                usageEvent(slice, previous, scope)
            }
        // The still-open slice is only checkpointed, not committed as an event. Its event becomes
        // the chain base for the next write.
        val currentSlice = samples.snapshot()
        val currentEvent = currentSlice?.let { usageEvent(it, previous, scope) }
        val checkpoint =
            JSONObject().apply {
                usageTimeline.anchor?.let { put("anchor", protocolJson.encodeToString(it)) }
                if (currentSlice != null) {
                    put("slice", protocolJson.encodeToString(currentSlice))
                    put("event", currentEvent)
                }
            }
        journal.commitUsage(
            eventScope = scope,
            boot = boot,
            events = prepared,
            checkpoint = checkpoint,
        )
        // The pending event moves on only after commitUsage returns.
        pendingUsageEvent = currentEvent
        pendingUsageScope = scope
    }

    private fun flushUsageBoundary(scope: String) {
        // Samples are drained before the timeline boundary is marked, so no slice spans the
        // change.
        val slices = samples.drain()
        usageTimeline.boundary()
        writeUsage(slices, scope)
    }

    internal fun usageDiagnostics(): JSONObject = journal.usageDiagnostics()

    private fun queueViewerReport(
        status: String = "APPLIED",
        reason: String = "",
        commandId: String = viewer.commandId,
        policyRevision: Long = viewer.handledRevision,
    ) {
        val report = JSONObject()
            .put("deviceScope", viewer.deviceScope)
            .put("eventId", UUID.randomUUID().toString())
            .put("revision", policyRevision)
            .put("status", status)
            .put("applied", appliedJSON(viewer))
        if (commandId.isNotEmpty()) report.put("commandId", commandId)
        if (reason.isNotEmpty()) report.put("reason", reason)
        viewerReports.put(report)
        // This stores a separate copy, so the state entry does not share the object queued in
        // viewerReports.
        if (status == "APPLIED") state.put("viewerLatestReport", JSONObject(report.toString()))
    }

    private fun resumeDefaultViewer(scope: String?, now: Long) {
        if (arrangement != null || applyingViewerCommand) return
        if (scope.isNullOrEmpty() ||
            viewerSnapshotScope != scope ||
            state.optString("viewerRecoveryScope") == scope
        ) {
            return
        }
        // Resuming waits while any queued report still expects a recovery epoch.
        if ((0 until viewerReports.length()).any { viewerReports.getJSONObject(it).has("recoveryExpectedEpoch") }) return
        val next = viewerDefaults.resume(viewer, scope, boot, now, viewerNow(now) ?: viewer.startedAt)
        // An unchanged viewer causes no flush, report or persist.
        if (next == viewer) return
        flushUsageBoundary(scope)
        viewer = next
        queueViewerReport()
        persist()
    }

}
