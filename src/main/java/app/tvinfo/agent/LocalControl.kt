/*
 * Enforces local viewing rules on the TV. A single-thread scheduled worker runs tick() once a
 * second and runs most public commands, so the plain var fields are changed on that thread; the
 * volatile fields are read directly by callers. Construction restores every model from the
 * "control" NativeState store. tick and the command handlers change those models, and persist()
 * writes them back. Each tick measures usage, advances the budget ledgers, latch, plan ledger,
 * viewer session, relief and manual lock, decides whether playback is blocked, then drives the
 * lock overlay and ending notice and publishes a status snapshot. Remote commands raise fences
 * while the service is not allowed, and outcome reports stay queued until acknowledged.
 */
package app.tvinfo.agent

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import app.tvinfo.core.BudgetLedger
import app.tvinfo.core.CalendarRebase
import app.tvinfo.core.ChildQuotaPolicy
import app.tvinfo.core.ControlLatch
import app.tvinfo.core.DeviceTimeSettings
import app.tvinfo.core.EndingContext
import app.tvinfo.core.EndingNotice
import app.tvinfo.core.ForegroundSamples
import app.tvinfo.core.ForegroundSlice
import app.tvinfo.core.LocalBudget
import app.tvinfo.core.LocalDayAllowance
import app.tvinfo.core.LocalServiceTime
import app.tvinfo.core.ManualLockState
import app.tvinfo.core.PlanLedger
import app.tvinfo.core.RuleArrangement
import app.tvinfo.core.RuleSettings
import app.tvinfo.core.ServerClock
import app.tvinfo.core.StandbyRest
import app.tvinfo.core.UsageCollectionHealth
import app.tvinfo.core.UsageTimeAnchor
import app.tvinfo.core.UsageTimeline
import app.tvinfo.core.UsageWireEncoder
import app.tvinfo.core.ViewerDefaults
import app.tvinfo.core.ViewerSession
import app.tvinfo.core.ViewerWindow
import app.tvinfo.core.ViewingPlan
import app.tvinfo.core.ViewingRelief
import app.tvinfo.core.adultSegmentSuppressionUntil
import app.tvinfo.core.advance
import app.tvinfo.core.advancePlan
import app.tvinfo.core.afterChildQuotaChange
import app.tvinfo.core.afterRuleResume
import app.tvinfo.core.allowTemporarily
import app.tvinfo.core.allowToday
import app.tvinfo.core.endingNotice
import app.tvinfo.core.enforced
import app.tvinfo.core.exhausted
import app.tvinfo.core.manualLockDeliveryAllowed
import app.tvinfo.core.measuredSeconds
import app.tvinfo.core.observeUsage
import app.tvinfo.core.protocolJson
import app.tvinfo.core.reconcilePeriod
import app.tvinfo.core.reconcileUsagePermission
import app.tvinfo.core.reconcileWindow
import app.tvinfo.core.retainedQuotaLock
import app.tvinfo.core.scheduledViewerCategory
import app.tvinfo.core.settleStandby
import app.tvinfo.core.shouldResumeRules
import app.tvinfo.core.staleApplicationLock
import app.tvinfo.core.usageCollectionState
import app.tvinfo.core.viewingInstant
import app.tvinfo.core.weekStart
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so callers reach the single instance through get(). All its models
 * share one worker thread.
 */
class LocalControl private constructor(private val context: Context) {
    companion object {
        /**
         * The instance is volatile and checked again inside the lock, so two threads calling get()
         * at the same time cannot build two instances.
         */
        @Volatile private var instance: LocalControl? = null
        fun get(context: Context): LocalControl =
            instance ?: synchronized(this) {
                // Only the application context is kept, so the singleton does not hold on to the
                // caller's Context.
                instance ?: LocalControl(context.applicationContext).also { instance = it }
            }
    }

    /**
     * Every tick and command body runs here one after another, which is why the many plain var
     * fields need no locking. Methods that call submit(...).get() block the caller until work
     * queued ahead of them has finished, so they must not be called from a task already running on
     * this worker, because it would wait for itself.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Backing store for the state object below. persist() copies the in-memory models into state
     * and saves it here.
     */
    private val store = NativeState(context, "control")
    /**
     * Identifier of the current boot. It is compared with the boot ids saved in sessions, rest
     * evidence and the clock cache, because elapsedRealtime values from another boot cannot be
     * compared with this one.
     */
    private val boot = BootIdentity(context).id
    /**
     * Source of service status, the service boot id and service time. Manual locks and local
     * overrides are keyed to authority.boot rather than to boot.
     */
    private val authority = ServiceAuthority.get(context)
    private val player = PlayerControl(context)
    private val overlay = LockOverlay(context) { unlockForVerifiedAdmin(it) }
    private val pins = PinSecurity(context)
    private val ending = EndingOverlay(context)
    /**
     * Server-synchronised clock, fed by syncTime. now(elapsed) returns null while no trusted sync
     * exists, and much of tick treats that null as "time unknown".
     */
    private val clock = ServerClock()
    private val journal = AgentJournal(context)
    /**
     * Used only to create the USAGE_INTERVAL event envelopes that usageEvent wraps around each
     * slice.
     */
    private val eventBoot = BootIdentity(context)
    /**
     * Read once at construction. The fields below decode from it, and persist() writes back into
     * this same object.
     */
    private var state = store.read()
    /**
     * The enrolled deviceId at startup, or empty when the device is not paired. The usage
     * checkpoint is looked up only for a non-empty scope.
     */
    private val checkpointScope = NativeState(context).read()
        .optJSONObject("credentials")
        ?.optString("deviceId") ?: ""
    /**
     * Journal checkpoint for this device and boot. It carries the timeline anchor, the open
     * foreground slice and its pending event, so an interrupted slice can continue after a process
     * restart.
     */
    private val usageCheckpoint = checkpointScope.takeIf { it.isNotEmpty() }?.let {
        journal.usageCheckpoint(it, boot)
    }
    /**
     * The event last written for the open slice. usageEvent passes it as the prior event, but only
     * while pendingUsageScope matches the scope being written.
     */
    private var pendingUsageEvent = usageCheckpoint?.optJSONObject("event")
    private var pendingUsageScope = checkpointScope
    /**
     * The anchor comes from the checkpoint first and from the control state second. A malformed
     * anchor string decodes to null instead of stopping construction.
     */
    private val usageTimeline = UsageTimeline(
        boot,
        (usageCheckpoint?.optString("anchor")?.takeIf(String::isNotEmpty)
            ?: state.optString("usageTimeAnchor").takeIf(String::isNotEmpty))
            ?.let {
                runCatching { protocolJson.decodeFromString<UsageTimeAnchor>(it) }
                    .getOrNull()
            }
    )
    /**
     * Restores the open foreground slice from the checkpoint, so sampling continues the same slice
     * rather than starting a new one.
     */
    private val samples = ForegroundSamples(
        usageCheckpoint?.optString("slice")
            ?.takeIf(String::isNotEmpty)
            ?.let { protocolJson.decodeFromString<ForegroundSlice>(it) }
    )
    /**
     * Volatile because deviceTimezone() reads it from caller threads. When the stored wire values
     * do not decode, a default DeviceTimeSettings is used.
     */
    @Volatile private var timeSettings = DeviceTimeSettings.fromWire(
        state.optString("timeSettingsScope"),
        state.optLong("timeSettingsRevision", -1),
        state.optString("deviceTimezone")
    ) ?: DeviceTimeSettings()
    /**
     * Each persisted model is stored as a JSON string under its own key. A missing or empty key
     * gives the default instance.
     */
    private var budget = state.optString("budget").takeIf(String::isNotEmpty)
        ?.let { protocolJson.decodeFromString<LocalBudget>(it) }
        ?: LocalBudget()
    private var ledger = state.optString("ledger").takeIf(String::isNotEmpty)
        ?.let { protocolJson.decodeFromString<BudgetLedger>(it) }
        ?: BudgetLedger()
    private var planLedger = state.optString("planLedger").takeIf(String::isNotEmpty)
        ?.let { protocolJson.decodeFromString<PlanLedger>(it) }
        ?: PlanLedger()
    private var latch = state.optString("latch").takeIf(String::isNotEmpty)
        ?.let { protocolJson.decodeFromString<ControlLatch>(it) }
        ?: ControlLatch()
    private var manual = state.optString("manualLock").takeIf(String::isNotEmpty)
        ?.let { protocolJson.decodeFromString<ManualLockState>(it) }
        ?: ManualLockState()
    private var relief = state.optString("viewingRelief").takeIf { it.isNotEmpty() }
        ?.let { protocolJson.decodeFromString<ViewingRelief>(it) }
        ?: ViewingRelief()
    /**
     * Null means no remote day allowance is in force. persist() removes the key instead of storing
     * an empty value.
     */
    private var dayAllowance = state.optString("localDayAllowance").takeIf(String::isNotEmpty)
        ?.let {
            runCatching { protocolJson.decodeFromString<LocalDayAllowance>(it) }
                .getOrNull()
        }
    private var viewer = state.optString("viewerSession").takeIf(String::isNotEmpty)
        ?.let { protocolJson.decodeFromString<ViewerSession>(it) }
        ?: ViewerSession()
    /**
     * Set by applyViewerMode once a remote viewer snapshot has been seen for a device scope.
     * resumeDefaultViewer does nothing until it matches the current scope.
     */
    private var viewerSnapshotScope = ""
    private var viewerDefaults = state.optString("viewerDefaults").takeIf(String::isNotEmpty)
        ?.let {
            runCatching { protocolJson.decodeFromString<ViewerDefaults>(it) }
                .getOrNull()
        }
        ?: ViewerDefaults()
    /**
     * Pending viewer reports, kept in order. They leave the queue only through
     * acknowledgeViewerReport, failViewerReport or a recovery, and persist() stores the array
     * back.
     */
    private val viewerReports = state.optJSONArray("viewerReports") ?: JSONArray()
    private var deviceLedger = state.optString("deviceLedger").takeIf(String::isNotEmpty)
        ?.let { protocolJson.decodeFromString<BudgetLedger>(it) }
        ?: BudgetLedger()
    private val reliefReports = state.optJSONArray("reliefReports") ?: JSONArray()
    private val manualReports = state.optJSONArray("manualReports") ?: JSONArray()
    private var arrangement = state.optString("ruleArrangement").takeIf { it.isNotEmpty() }
        ?.let {
            runCatching { protocolJson.decodeFromString<RuleArrangement>(it) }
                .getOrNull()
        }
    private var childQuota = state.optString("childQuota").takeIf { it.isNotEmpty() }
        ?.let {
            runCatching { protocolJson.decodeFromString<ChildQuotaPolicy>(it) }
                .getOrNull()
        }
    /**
     * Highest rule revision applied. applyRemote ignores any revision that is not above it, and
     * resetRemoteRevisionForRepair sets it to zero.
     */
    private var appliedRevision = state.optLong("appliedRevision")
    private var standbyRest = state.optString("standbyRest").takeIf { it.isNotEmpty() }
        ?.let {
            runCatching { protocolJson.decodeFromString<StandbyRest>(it) }
                .getOrNull()
        } ?: StandbyRest()
    /**
     * Elapsed time up to which whole seconds have been credited. tick moves it forward only in
     * whole seconds, so a sub-second remainder carries over to the next tick.
     */
    private var last = SystemClock.elapsedRealtime()
    /**
     * Raw elapsed time of the previous observation, used by measuredSeconds to see the true gap
     * between ticks.
     */
    private var lastObservation = last
    /**
     * A restored manual lock or an enforced latch blocks playback from construction on, before the
     * first tick. It is volatile because isBlocked() reads it off the worker.
     */
    @Volatile private var blocked = manual.active ||
        latch.enforced(authority.boot, last)
    /**
     * Replaced as a whole on every tick. status() hands out a copy, so callers never see it half
     * built.
     */
    @Volatile private var publicState = JSONObject()
    @Volatile var viewingOptions = LocalViewingOptions()
        private set
    /**
     * The device scope whose usage is being sampled. When it changes, open slices are flushed to
     * the old scope before sampling continues under the new one.
     */
    private var usageDeviceScope: String? = checkpointScope.takeIf { it.isNotEmpty() }
    /**
     * True while applyViewerMode applies a command. During that time applyArrangementViewer skips
     * its early-child switch and resumeDefaultViewer does nothing, so the nested tick() cannot
     * replace the viewer halfway through the command.
     */
    private var applyingViewerCommand = false
    /**
     * Elapsed deadline for the ADULT_ACTIVE notice, set to 8 seconds after an adult session
     * starts.
     */
    private var viewerAnnounceUntil = 0L

    init {
        // With a fixed delay, the next tick starts one second after the previous one ends, so a
        // slow tick pushes later ticks back instead of piling them up.
        worker.scheduleWithFixedDelay({
            runCatching { tick() }
                .onFailure {
                    // Errors are caught so the periodic tick keeps running.
                    runCatching { publishCollectionFailure() }
                    // This failure path handles service status the same way tick's inactive branch
                    // does: without local permission, nothing stays blocked.
                    if (!authority.localAllowed()) {
                        blocked = false
                        overlay.close()
                        ending.update(null)
                    } else {
                        // A failed tick keeps playback blocked until an admin intervenes.
                        blocked = true
                        overlay.show(
                            tvText("本机安全状态不可用，请管理员检查"),
                            tvText("管控状态读取或写入失败；不会自动恢复播放。")
                        )
                    }
                }
        }, 0, 1, TimeUnit.SECONDS)
    }

    /**
     * Builds the usageCollection status object. The enrolled deviceId is read fresh on each call,
     * so after re-pairing, samples recorded for the old device no longer count.
     */
    private fun collectionHealth(collectionFailed: Boolean = false): JSONObject {
        val localNow: Long? = localRuleTime(SystemClock.elapsedRealtime())
        val enrolledDevice: String? = NativeState(context).read().optJSONObject("credentials")
            ?.optString("deviceId")
        val recordedAt: Long = state.optLong("lastUsageSampleAt")
        val recordedForThisDevice: Boolean =
            recordedAt > 0 && enrolledDevice == state.optString("lastUsageSampleDevice")
        // A sample counts only if it belongs to the enrolled device and is not ahead of the local rule time.
        val lastUsageTime: Long? =
            recordedAt.takeIf { recordedForThisDevice && (localNow == null || it <= localNow) }

        // usageCollectionState combines service status, permission, trusted time, the last valid
        // sample and the failure flag into a single state. lastSampleAt is written as an ISO-8601
        // instant, or left out when there is no valid sample.
        val health = UsageCollectionHealth(
            state = usageCollectionState(
                serviceAllowed = authority.localAllowed(),
                permission = usageGranted(context),
                trusted = localNow != null,
                sampleMillis = lastUsageTime,
                nowMillis = localNow,
                failed = collectionFailed,
            ),
            serviceState = authority.localReason(),
            lastSampleAt = lastUsageTime?.let { Instant.ofEpochMilli(it).toString() },
        )
        return JSONObject(protocolJson.encodeToString(health))
    }

    /**
     * Copies the last published snapshot and overrides only the collection health and screen
     * fields, so status() still shows the last good values after a failed tick.
     */
    private fun publishCollectionFailure() {
        publicState = JSONObject(publicState.toString())
            .put("usageCollection", collectionHealth(true))
            .put("screenInteractive", context.getSystemService(PowerManager::class.java).isInteractive)
    }

    /**
     * Writes every in-memory model into state and saves it. Code that changes a model and must
     * keep the change calls this, and tick calls it on every active run. The anchor is written
     * only when present, so a stored anchor stays in place while the timeline has none.
     */
    private fun persist() {
        usageTimeline.anchor?.let { snapshot ->
            state.put("usageTimeAnchor", protocolJson.encodeToString(snapshot))
        }
        state.put("budget", protocolJson.encodeToString(budget))
            .put("ledger", protocolJson.encodeToString(ledger))
            .put("latch", protocolJson.encodeToString(latch))
            .put("planLedger", protocolJson.encodeToString(planLedger))
            .put("manualLock", protocolJson.encodeToString(manual))
            .put("manualReports", manualReports)
            .put("viewingRelief", protocolJson.encodeToString(relief))
            .put("reliefReports", reliefReports)
        // The key is removed when there is no allowance, matching the empty-string check the
        // constructor uses when reading it back.
        if (dayAllowance == null) state.remove("localDayAllowance")
        else state.put("localDayAllowance", protocolJson.encodeToString(dayAllowance))
        // A null arrangement or quota is stored as an empty string, which the constructor reads
        // back as null.
        state.put("viewerDefaults", protocolJson.encodeToString(viewerDefaults))
            .put("viewerSession", protocolJson.encodeToString(viewer))
            .put("viewerReports", viewerReports)
            .put("deviceLedger", protocolJson.encodeToString(deviceLedger))
            .put("standbyRest", protocolJson.encodeToString(standbyRest))
            .put("ruleArrangement", arrangement?.let { protocolJson.encodeToString(it) }.orEmpty())
            .put("childQuota", childQuota?.let { protocolJson.encodeToString(it) }.orEmpty())
        store.save(state)
    }

    // Periodic tick: settles standby and usage, advances rule, viewer, relief and manual-lock state,
    // then refreshes the lock overlay, the ending notice and the published state.
    private fun tick(screenInteractive: Boolean? = null) {
        val now = SystemClock.elapsedRealtime()
        // screenBoundary passes the new screen state in directly. Otherwise PowerManager is asked.
        val interactive = screenInteractive ?: context.getSystemService(PowerManager::class.java).isInteractive
        // Standby rest is settled against the evidence recorded before this tick, and only then is
        // the evidence replaced by the current screen state.
        ledger = ledger.settleStandby(standbyRest, boot, now, budget)
        standbyRest = standbyRest.observe(boot, now, interactive)
        // Inactive service branch: nothing is enforced. last and lastObservation move to now, so
        // the inactive period is never credited as usage once the service becomes active again.
        if (!authority.localAllowed()) {
            last = now
            lastObservation = now
            flushUsageBoundary(viewer.deviceScope)
            blocked = false
            overlay.close()
            ending.update(null)
            viewingOptions = LocalViewingOptions()
            var needsSave = false
            val reason = authority.localReason()
            // For every reason except these three, any active manual lock is dropped and its
            // revision is raised into serviceManualFence, so applyManualLock will not apply it
            // again. Adult sessions and relief are also discarded.
            if (reason !in setOf("TIME_UNTRUSTED", "ACTIVE", "LEGACY")) {
                if (manual.active) {
                    state.put("serviceManualFence", maxOf(state.optLong("serviceManualFence"), manual.revision))
                    manual = ManualLockState()
                    needsSave = true
                }
                needsSave = discardRemoteAllowances() || needsSave
            }
            // The local day allowance and the local override never survive an inactive period,
            // whatever the reason.
            if (dayAllowance != null || latch.overrideBoot.isNotEmpty()) { dayAllowance = null; latch = latch.copy(overrideBoot = "", overrideUntilElapsed = 0); needsSave = true }
            if (needsSave) persist()
            // The snapshot reports zero limits, an UNCONFIRMED viewer and NOT_REQUIRED playback
            // control, while still showing the ledger totals.
            publicState = JSONObject()
                .put("pinConfigured", pins.configured())
                .put("locked", false)
                .put("latched", false)
                .put("reason", "")
                .put("appliedRevision", appliedRevision)
                .put("dailySeconds", ledger.daily)
                .put("weeklySeconds", ledger.weekly)
                .put("totalSeconds", ledger.total)
                .put("playbackControl", "NOT_REQUIRED")
                .put("currentApp", JSONObject.NULL)
                .put("usageAvailable", usageGranted(context))
                .put("clockTrusted", clock.now(now) != null)
                .put("screenInteractive", screenInteractive ?: context.getSystemService(PowerManager::class.java).isInteractive)
                .put("dailyLimitSeconds", 0)
                .put("weeklyLimitSeconds", 0)
                .put("continuousLimitSeconds", 0)
                .put("localDay", ledger.day)
                .put("overrideRemainingSeconds", 0).put("restRemainingSeconds", 0).put("appUsedSeconds", 0).put("windowUsedSeconds", 0).put("appLockedCount", 0)
                .put("viewerCategory", "UNCONFIRMED").put("viewerEpoch", viewer.epoch).put("viewerSource", "DEFAULT").put("viewerExpiresAt", "")
                .put("deviceDailySeconds", deviceLedger.daily).put("adultDailySeconds", state.optLong("adultDailySeconds"))
                .put("reliefRevision", relief.revision).put("reliefMode", "NONE").put("reliefRemainingSeconds", 0)
                .put("warningKind", "").put("warningRemainingSeconds", 0)
            publicState.put("usageCollection", collectionHealth())
            return
        }
        // Compared with the new blocked value below, to detect lock and unlock transitions.
        val wasBlocked = blocked
        // Only whole seconds are credited. For example, last = 10_000 and now = 12_700 give
        // elapsed = 2 and last = 12_000, so the remaining 700 ms are counted on the next tick. A
        // negative difference becomes zero.
        val elapsed = ((now - last) / 1000L).coerceAtLeast(0L)
        last += elapsed * 1000L
        // After an offline reboot, time counts as untrusted, remote allowances are discarded and
        // the viewer schedule logic is skipped.
        val restoredOffline = authority.localReason() == "OFFLINE_REBOOT"
        val serviceTime = if (restoredOffline) null else authority.localTime()
        // Rule time comes from the service time's earliest bound when that is available, and
        // otherwise from the server clock. It is null when neither is trusted.
        val restoredTime = if (restoredOffline) null else localRuleTime(now, serviceTime)
        // Read on every tick, so pairing or re-pairing takes effect without a restart. It is null
        // when not paired.
        val restoredScope = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId")
        val advertisedRevision = arrangement?.resumeRevision ?: 0L
        // A recorded resume revision counts only for the same device scope, so a re-paired device
        // handles the arrangement's resume again.
        val recordedRevision = if (state.optString("ruleResumeScope") == restoredScope) state.optLong("ruleResumeRevision") else 0L
        // Rule resume runs once per advertised revision. It rebuilds today's budget from the
        // effective plan and child quota. If retainedQuotaLock finds that the current latch lock
        // belongs to the old rules, the lock is cleared. It then drops rule suppression and the
        // ruleSafeCategory marker and records the revision.
        if (restoredTime != null && !restoredScope.isNullOrEmpty() && shouldResumeRules(advertisedRevision, recordedRevision, restoredTime)) {
            val restoredZoned = timeSettings.at(restoredTime)
            val restorePlan = arrangement!!.effective(restoredTime)
            val restoreBudget = restorePlan.budget(restoredTime, timeSettings.timezone)
            val restorePolicy = scopedChildQuota(restoredScope)
            val restoreLedger = restorePolicy?.budget(restoreBudget, restoredZoned.toLocalDate().toString(), ledger.day, timeSettings.timezone) ?: restoreBudget
            val retainedZoned = retainedQuotaLock(latch, ledger, restoreLedger, planLedger, restoredZoned.dayOfWeek.value, restoredZoned.hour * 60 + restoredZoned.minute)
            if (retainedZoned) latch = latch.copy(locked = false, reason = "", periodDay = "", periodWeek = "", lockedWindow = null)
            planLedger = planLedger.afterRuleResume(ledger, restoreLedger)
            state.remove("rulesSuppressedUntil")
            state.remove("ruleSafeUntil")
            state.remove("ruleSafeCategory")
            state.put("ruleResumeScope", restoredScope).put("ruleResumeRevision", advertisedRevision)
            persist()
        }
        // When the device scope changes, usage is flushed to the old scope and a fresh viewer
        // session starts for the new scope. The cached latest report belongs to the old scope, so
        // it is dropped.
        if (!restoredScope.isNullOrEmpty() && viewer.deviceScope != restoredScope) {
            flushUsageBoundary(usageDeviceScope)
            viewer = ViewerSession(restoredScope)
            state.remove("viewerLatestReport")
        }
        if (restoredOffline) discardRemoteAllowances()
        else {
        // An adult session started on an earlier boot is advanced on this boot with no wall time,
        // and the result is reported.
        if (viewer.adult && viewer.bootId != boot) {
            viewer = viewer.advance(boot, now, null, true, manual.active)
            queueViewerReport()
        }
        applyArrangementViewer(restoredScope, now, restoredTime)
        }
        if (!restoredOffline) resumeDefaultViewer(restoredScope, now)
        // Relief and manual lock are advanced every tick. A phase change queues a report, so the
        // server learns about expiry without any command. Relief counts only for the current
        // device scope.
        val beforeRelief = relief.phase
        relief = relief.advance(boot, now, restoredTime)
        if (beforeRelief != relief.phase) queueReliefReport()
        val remainingRelief = if (restoredScope == relief.deviceScope) relief.remaining(boot, now, restoredTime) else 0L
        val beforeManual = manual.phase
        // The manual lock is advanced with the service boot id, matching the boot used when
        // applyManualLock created it.
        manual = manual.advance(authority.boot, now, restoredTime)
        if (beforeManual != manual.phase) queueManualReport()
        // These values are null while time is untrusted, so the period and window rules below work
        // without a date. For example, 14:35 local time gives minuteOfDay = 875.
        val zoned = restoredTime?.let(timeSettings::at)
        val day = zoned?.toLocalDate()?.toString()
        val week = zoned?.toLocalDate()?.weekStart()?.toString()
        val minuteOfDay = zoned?.let { it.hour * 60 + it.minute }
        // This local value shadows the field. It is the quota only when the arrangement belongs to
        // this device scope.
        val childQuota = scopedChildQuota(restoredScope)
        val todayBudget = childQuota?.budget(budget, day, ledger.day, timeSettings.timezone) ?: budget
        latch = latch.reconcilePeriod(ledger, planLedger, day, week).reconcileWindow(todayBudget.plan, day, minuteOfDay)
        val foreground = player.foreground()
        OverlayAccess.observeForeground(foreground)
        // Package of the default home activity. It is counted among the foreground apps that are
        // never treated as viewing.
        val firstLauncher = context.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)?.activityInfo?.packageName
        // True only on the tick where the screen goes from off to on. A missing key defaults to
        // the current state, so the first run is not counted as a wake.
        val woke = !state.optBoolean("screenWasInteractive", interactive) && interactive
        val observedSeconds = measuredSeconds(elapsed, now - lastObservation, woke)
        lastObservation = now
        state.put("screenWasInteractive", interactive)
        val granted = usageGranted(context)
        // This app, the launcher, the system UI and the settings apps never count as viewing.
        // Playback is probed only for other apps while the screen is on and permission is granted;
        // otherwise the probe result is null.
        val ignoredForeground = foreground != null && foreground in setOf(context.packageName, firstLauncher, "com.android.systemui", "com.android.tv.settings", "com.android.settings")
        val independentPlayback = if (granted && interactive && !ignoredForeground) player.observedPlaying(foreground) else null
        val decision = observeUsage(granted, interactive, ignoredForeground, foreground != null, blocked, independentPlayback)
        val usageSample = decision.managed
        // A change of scope between ticks closes the open slices under the previous scope before
        // any sample is taken for the new one.
        if (restoredScope != usageDeviceScope) {
            flushUsageBoundary(usageDeviceScope)
            usageDeviceScope = restoredScope
        }
        // When the timeline has no anchor, it is anchored at last, with the wall time shifted back
        // by now - last. For example, now = 12_700, last = 12_000 and wall time T pin 12_000 to T
        // - 700.
        val projectedBase = if (restoredOffline) null else (restoredTime ?: viewerNow(now))
        if (projectedBase != null && usageTimeline.anchor == null) {
            usageTimeline.synchronize(last, projectedBase - (now - last))
        }
        // Wall time projected at last. It is null without trusted time, and samples then carry no
        // wall time.
        val currentBoot = if (projectedBase != null) usageTimeline.project(last) else null
        val anchor = usageTimeline.anchor
        // There are four cases. When not paired, open slices are drained and, because writeUsage
        // ignores an empty scope, dropped. When seconds were observed, a sample is taken. When
        // more than one second passed without observation, a gap is recorded. Otherwise nothing is
        // recorded.
        val restoredSamples = if (restoredScope.isNullOrEmpty()) samples.drain() else if (observedSeconds > 0) samples.sample(last, currentBoot, usageSample, foreground, decision.known, viewer.category, viewer.source, viewer.sessionId, viewer.epoch, observedSeconds, anchor?.continuityId ?: "", anchor?.epoch ?: 0L, decision.observation) else if (elapsed > 1) samples.gap(last, currentBoot, elapsed) else emptyList()
        writeUsage(restoredSamples, restoredScope)
        // The last sample time is recorded only when the sample has trusted time, permission,
        // pairing and an anchor. collectionHealth reads this pair.
        if (observedSeconds > 0 && granted && !restoredScope.isNullOrEmpty() && currentBoot != null && restoredTime != null) state.put("lastUsageSampleAt", restoredTime).put("lastUsageSampleDevice", restoredScope)
        // The device ledger counts all managed usage against an empty budget, whoever the viewer
        // is.
        deviceLedger = deviceLedger.advance(observedSeconds, usageSample, day, week, LocalBudget())
        // Days are yyyy-MM-dd strings, which sort in date order, so a later day resets the adult
        // daily total.
        if (day != null && state.optString("adultDay") < day) state.put("adultDay", day).put("adultDailySeconds", 0)
        if (viewer.adult && usageSample) state.put("adultDailySeconds", state.optLong("adultDailySeconds") + observedSeconds)
        // Whether this observation counts as a child watching continuously, as decided by the
        // viewer session.
        val continuousUsage = viewer.childWatching(usageSample)
        // True when any child limit, active plan or app block exists. It lets the latch react to
        // the usage-permission state only when limits are in force.
        val childLimited = todayBudget.hasDailyLimit || todayBudget.weeklySeconds > 0 || todayBudget.continuousSeconds > 0 || (todayBudget.plan?.active() == true) || planLedger.blockedApps.isNotEmpty()
        latch = latch.reconcileUsagePermission(childLimited, granted)
        // A null playback probe counts as playing. Only a definite false means nothing is playing.
        val actuallyPlaying = interactive && !ignoredForeground && player.observedPlaying() != false
        // A managed sample that is not child-continuous resets the accumulated rest.
        if (usageSample && !continuousUsage) ledger = ledger.copy(rest = 0L)
        // Three cases: not child-continuous but playing credits 0 seconds to the child ledger; not
        // continuous and not playing credits the observed seconds as non-continuous time;
        // continuous credits the observed seconds.
        val limitedUsage = if (!continuousUsage && actuallyPlaying) 0L else observedSeconds
        ledger = ledger.advance(limitedUsage, continuousUsage, day, week, todayBudget)
        latch = viewer.afterChildRest(latch, ledger, todayBudget)
        // A new or changed child quota is applied to the latch once for each scope and revision,
        // and the handled pair is recorded so the next tick skips it.
        if (childQuota?.isCurrent(day, ledger.day, timeSettings.timezone) == true && restoredScope != null && (state.optString("childQuotaHandledScope") != restoredScope || childQuota.revision > state.optLong("childQuotaHandledRevision"))) {
            latch = latch.afterChildQuotaChange(ledger, todayBudget)
            state.put("childQuotaHandledScope", restoredScope).put("childQuotaHandledRevision", childQuota.revision)
        }
        // exhausted returns the reason for an exceeded limit, or null. A lock already in place
        // keeps its own reason and period.
        val maximum = ledger.exhausted(todayBudget)
        if (maximum != null && !latch.locked) latch = latch.copy(locked = true, reason = maximum, periodDay = day ?: ledger.day, periodWeek = week ?: ledger.week)
        // advancePlan returns the new plan ledger together with the transition flags, block
        // reason, rest remaining and per-app and per-window usage used below.
        val planTransition = planLedger.advancePlan(observedSeconds, continuousUsage, foreground, day, zoned?.dayOfWeek?.value, minuteOfDay, restoredTime, boot, now, todayBudget.plan, ledger.continuous, todayBudget.continuousSeconds, ledger.rest, earlyChildActive(restoredScope, restoredTime))
        planLedger = planTransition.ledger
        // When a plan rest finishes, continuous time starts again from zero, and rest is set to
        // the plan's rest length, or 300 seconds without a plan.
        if (planTransition.restFinished) ledger = ledger.copy(continuous = 0L, rest = todayBudget.plan?.restSeconds ?: 300L)
        if (planTransition.hardWindowExhausted && !latch.locked) latch = latch.copy(locked = true, reason = "WINDOW_BUDGET_EXHAUSTED", periodDay = day ?: planLedger.day, periodWeek = week ?: ledger.week, lockedWindow = planTransition.window)
        // A local override holds only on the service boot that created it and only before its
        // elapsed deadline.
        val overrideValid = latch.overrideBoot == authority.boot && now < latch.overrideUntilElapsed
        // A change of viewer epoch is a viewer transition. An outgoing adult segment is
        // suppressed, usage is flushed, and an appointment that became adult clears child
        // allowances and starts the 8-second announcement. Without a transition, an appointment
        // that vanished is reported as REJECTED with the session's failure reason.
        if (!restoredOffline) {
            val beforeTransition = viewer.appointment
            val next = viewer.advance(boot, now, viewerNow(now), interactive, manual.active, viewerStartNow(now))
            if (next.epoch != viewer.epoch) {
                if (arrangement != null && viewer.adult) suppressAdultSegment(restoredTime)
                flushUsageBoundary(restoredScope)
                viewer = next
                if (next.adult && beforeTransition != null) { clearChildAllowances(); viewerAnnounceUntil = now + 8_000 }
                queueViewerReport()
            } else {
                viewer = next
                beforeTransition?.let { if (viewer.appointment == null) queueViewerReport("REJECTED", viewer.appointmentFailure, it.command.commandId, it.command.revision) }
            }
            resumeDefaultViewer(restoredScope, now)
        }
        // An adult session lifts child rules only while online and with time left on its deadline.
        val adultMediaAllowed = !restoredOffline && viewer.adult && viewer.remaining(boot, now) > 0
        // The password revision is checked as well, so changing the password ends a remote day
        // allowance. An inactive allowance is cleared at once.
        val remoteAllowanceActive = dayAllowance?.active(serviceTime, authority.boot, serviceTime?.elapsed ?: now, timeSettings.timezone, pins.passwordRevision()) == true
        if (!remoteAllowanceActive) dayAllowance = null
        // Used only to test for non-null, which tells whether local unlock-today can be offered.
        val allowedUnlockDuration = serviceTime?.allowToday(authority.boot, timeSettings.timezone, 0L)
        viewingOptions = LocalViewingOptions(allowedUnlockDuration != null && pins.configured(), remoteAllowanceActive, remoteAllowanceActive || overrideValid, restoredOffline)
        val offlineOverrideActive = restoredOffline && overrideValid
        // Because && binds tighter than ||, a manual lock blocks in every case, even during an
        // adult session or relief. Latch or plan reasons block only without an adult session or
        // relief. A valid override lifts plan reasons but not an enforced latch.
        val offlineLocked = manual.active || !adultMediaAllowed && remainingRelief <= 0 && (latch.enforced(authority.boot, now) || !overrideValid && planTransition.reason.isNotEmpty())
        // A remote day allowance, or an override while offline after a reboot, unblocks even a
        // manual lock.
        blocked = if (remoteAllowanceActive || offlineOverrideActive) false else offlineLocked
        // Usage is flushed on every block transition, so no slice covers both states.
        if (blocked != wasBlocked) flushUsageBoundary(restoredScope)
        // The reported reason follows the same order: manual lock first, then the latch reason,
        // then the plan reason.
        val why = when { !blocked -> ""; manual.active -> "MANUAL_LOCK"; latch.enforced(authority.boot, now) -> latch.reason; else -> planTransition.reason }
        // State is saved before the pause, overlay and notice calls below.
        persist()
        // Called only on the tick where blocking begins.
        if (blocked && !wasBlocked) AgentRuntime.quotaLocked()
        val pauseState = if (blocked) {
                val paused = player.enforcePause()
                if (paused) "PAUSE_CONFIRMED" else "PAUSE_UNCONFIRMED_OR_UNSUPPORTED"
            } else "NOT_REQUIRED"
            if (blocked) {
                // True when the lock comes from earlier rules or is a stale app lock rather than
                // the current ones. A manual lock never counts as retained.
                val hasRetainedLock = why != "MANUAL_LOCK" && (retainedQuotaLock(latch, ledger, todayBudget, planLedger, zoned?.dayOfWeek?.value, minuteOfDay) || staleApplicationLock(planLedger, todayBudget, foreground))
                // For window reasons, shows the start of the next window today as HH:mm, unless
                // the arrangement is replaced before that window begins. For example, at 15:00
                // with replacement at 18:00, a 19:00 window is hidden and a 17:00 window gives
                // "17:00".
                val nextWindowAccessible = if (!hasRetainedLock && why in setOf("OUTSIDE_ALLOWED_WINDOW", "WINDOW_BUDGET_EXHAUSTED") && zoned != null) { val replacement = arrangement?.expiresAt?.let(::viewingInstant); val nextZoned = todayBudget.plan?.nextWindowToday(zoned); nextZoned?.takeUnless { replacement != null && replacement.isAfter(zoned.toInstant()) && !it.toInstant().isBefore(replacement) }?.format(DateTimeFormatter.ofPattern("HH:mm")) } else null
                // A retained lock gets its own title. Otherwise the title follows the reason, with
                // a general fallback for unlisted reasons.
                val immutableTitle = if (hasRetainedLock) tvText("此前的观看限制仍生效") else when (why) {
                    "WINDOW_TIME_UNTRUSTED" -> tvText("正在确认管控信息")
                    "DAILY_BUDGET_EXHAUSTED" -> tvText("今天的观看约定已结束")
                    "WINDOW_BUDGET_EXHAUSTED" -> tvText("这个时段的观看时间已用完")
                    "OUTSIDE_ALLOWED_WINDOW" -> tvText("当前不在儿童可看时段")
                    "CONTINUOUS_BUDGET_EXHAUSTED" -> tvText("连续观看时间已用完")
                    "CONTINUOUS_REST" -> tvText("休息一下，再继续")
                    "WEEKLY_BUDGET_EXHAUSTED" -> tvText("本周的观看时间已用完")
                    "APP_BUDGET_EXHAUSTED" -> tvText("这个应用的观看约定已结束")
                    "USAGE_PERMISSION_REQUIRED" -> tvText("请开启使用记录权限")
                    "APP_IDENTITY_UNAVAILABLE" -> tvText("正在确认管控信息")
                    "MANUAL_LOCK" -> tvText("电视已被家长锁定")
                    else -> tvText("观看已暂停")
                }
                // The explanation follows the same reasons. The rest and manual-lock texts include
                // a remaining duration, and the window texts include the next window when one is
                // known.
                val explanation = if (hasRetainedLock) tvText("新方案已同步，请在家长手机确认恢复按方案。") else when (why) {
                    "WINDOW_TIME_UNTRUSTED" -> tvText("需要校准可信时间后才能确认允许时段。")
                    "DAILY_BUDGET_EXHAUSTED" -> tvText("需要继续观看，可请家长加时。")
                    "WINDOW_BUDGET_EXHAUSTED", "OUTSIDE_ALLOWED_WINDOW" -> if (nextWindowAccessible != null) { tvText("今天 {0} 进入下一儿童可看时段。仍需满足观看额度。", nextWindowAccessible) } else tvText("可请家长查看可看时段或临时放行。")
                    "CONTINUOUS_REST" -> if (actuallyPlaying && interactive) tvText("等待确认暂停，可待机休息或请家长处理。") else tvText("休息剩余 {0}，结束后可手动继续播放。", tvDuration(planTransition.restRemaining))
                    "WEEKLY_BUDGET_EXHAUSTED" -> tvText("需要继续观看，可请家长加时。")
                    "APP_BUDGET_EXHAUSTED" -> tvText("该应用保持锁定，可使用仍获准的其他应用；家长密码可临时允许。")
                    "USAGE_PERMISSION_REQUIRED" -> tvText("请到电视的授权与帮助，开启使用情况访问。")
                    "APP_IDENTITY_UNAVAILABLE" -> tvText("无法确认前台应用；请检查使用情况权限。")
                    "MANUAL_LOCK" -> tvText("剩余 {0}，可在家长 App 或输入密码解除。", tvDuration((manual.remainingMs + 999) / 1000))
                    else -> tvText("可在家长 App 临时解锁或今天免限，也可输入家长密码。")
                }
                // The reset time is shown only for daily and weekly exhaustion, as the start of
                // the next day or next week in the device timezone.
                val resetAt = when (why) { "DAILY_BUDGET_EXHAUSTED" -> zoned?.toLocalDate()?.plusDays(1); "WEEKLY_BUDGET_EXHAUSTED" -> zoned?.toLocalDate()?.weekStart()?.plusWeeks(1); else -> null }
                val resetLine = resetAt?.let {
                    val start = it.atStartOfDay(ZoneId.of(timeSettings.timezone))
                    tvText("恢复时间：{0} · {1}", start.format(DateTimeFormatter.ofPattern("MM-dd HH:mm")), tvTimezoneLabel(timeSettings.timezone, start.toInstant()))
                }.orEmpty()
                // This line is added only when a manual lock and a latch lock hold together, since
                // the latch stays after the manual lock ends.
                val parentLine = if (manual.active && latch.locked) tvText("手动锁定结束后，仍需满足儿童观看约定。") else ""
                val rebootLine = if (restoredOffline) tvText("重启后原限制继续生效，联网后核验会员。") else ""
                // When offline after a reboot, a manual lock replaces the normal explanation with
                // its remaining time.
                val offlineManual = if (restoredOffline && manual.active) tvText("手动锁剩余 {0}。家长可凭密码临时放行。", tvDuration((manual.remainingMs + 999) / 1000)) else explanation
                // The third argument is true for latch locks and app-budget locks. Blank lines are
                // removed before the texts are joined.
                overlay.show(
                    immutableTitle,
                    listOf(offlineManual, parentLine, rebootLine).filter(String::isNotBlank).joinToString("\n"),
                    latch.locked || why == "APP_BUDGET_EXHAUSTED",
                    manual.active,
                    resetLine,
                    (if (pauseState == "PAUSE_CONFIRMED") tvText(" 已暂停可控制的播放器。") else tvText(" 播放器 / HDMI 暂无法确认暂停。")).trim(),
                    viewingOptions.canUnlockToday,
                    restoredOffline
                )
            } else overlay.close()
            // Milliseconds are rounded up to whole seconds, so 1 ms left shows as 1 second. An
            // override from another boot shows 0.
            val overrideRemaining = if (latch.overrideBoot == authority.boot) ((latch.overrideUntilElapsed - now + 999) / 1000).coerceAtLeast(0L) else 0L
            // Child ending notices appear only while the screen is on, another app is in front,
            // and neither an adult session nor a remote allowance is active.
            var notice: EndingNotice? = if (interactive && foreground != context.packageName && !adultMediaAllowed && !remoteAllowanceActive) {
                val manualRemaining = if (manual.active && !offlineOverrideActive) (manual.remainingMs + 999) / 1000 else 0L
                val restRemaining = if (why == "CONTINUOUS_REST") planTransition.restRemaining else 0L
                endingNotice(todayBudget, ledger, planLedger, foreground, EndingContext(usageSample, blocked, zoned, manualRemaining, remainingRelief, relief.mode, overrideRemaining, restRemaining))
            } else null
            val adultRemaining = viewer.remaining(boot, now)
            // During an adult session, the last 60 seconds show an end warning. Otherwise, for 8
            // seconds after the start, a notice shows the end time.
            if (interactive && foreground != context.packageName && adultMediaAllowed && adultRemaining in 1L..60L) notice = EndingNotice("ADULT_END", adultRemaining)
            else if (interactive && foreground != context.packageName && adultMediaAllowed && now < viewerAnnounceUntil) notice = EndingNotice("ADULT_ACTIVE", adultRemaining, tvText("至 {0}", timeSettings.at(viewer.expiresAt).format(DateTimeFormatter.ofPattern("HH:mm"))))
            ending.update(notice)
            // Full status snapshot. The ruleSuppressedUntil field appears only while rule time is
            // still before the stored suppression time.
            publicState = JSONObject()
            .put("pinConfigured", PinSecurity(context).configured()).put("locked", blocked).put("latched", latch.locked || planLedger.blockedApps.isNotEmpty())
            .put("retainedRuleLock", retainedQuotaLock(latch, ledger, todayBudget, planLedger, zoned?.dayOfWeek?.value, minuteOfDay) || staleApplicationLock(planLedger, todayBudget, foreground))
            .put("ruleResumeRevision", if (state.optString("ruleResumeScope") == restoredScope) state.optLong("ruleResumeRevision") else 0L)
            .also { val suppressedUntil = state.optLong("rulesSuppressedUntil"); if (restoredTime != null && suppressedUntil > restoredTime) it.put("ruleSuppressedUntil", Instant.ofEpochMilli(suppressedUntil).toString()) }
            .put("reason", why).put("playbackControl", pauseState).put("currentApp", foreground ?: JSONObject.NULL).put("restRemainingSeconds", planTransition.restRemaining)
            .put("appUsedSeconds", planTransition.appUsed).put("windowUsedSeconds", planTransition.windowUsed).put("appLockedCount", planLedger.blockedApps.size).put("usageAvailable", usageGranted(context)).put("clockTrusted", restoredTime != null).put("screenInteractive", interactive)
            .put("viewerCategory", viewer.category).put("viewerEpoch", viewer.epoch).put("viewerSource", viewer.source).put("viewerExpiresAt", if (viewer.adult) Instant.ofEpochMilli(viewer.expiresAt).toString() else "")
            .put("deviceDailySeconds", deviceLedger.daily).put("adultDailySeconds", state.optLong("adultDailySeconds"))
            .put("dailySeconds", ledger.daily).put("weeklySeconds", ledger.weekly).put("totalSeconds", ledger.total).put("dailyLimitSeconds", todayBudget.dailySeconds).put("weeklyLimitSeconds", todayBudget.weeklySeconds)
            .also { if (todayBudget.todayChildQuotaActive) it.put("todayChildQuotaActive", true) }
            .put("continuousLimitSeconds", todayBudget.continuousSeconds).put("localDay", ledger.day).put("appliedRevision", appliedRevision)
            .put("overrideRemainingSeconds", overrideRemaining)
            .put("reliefRevision", if (restoredScope == relief.deviceScope) relief.revision else 0L)
            .put("reliefMode", if (remainingRelief > 0) relief.mode else "NONE")
            .put("reliefRemainingSeconds", remainingRelief)
            .put("warningKind", notice?.kind ?: "")
            .put("warningRemainingSeconds", notice?.seconds ?: 0L)
        // earlyChildUntil is published only while an early-child window holds and playback is not
        // blocked.
        if (earlyChildActive(restoredScope, restoredTime) && !blocked) publicState.put("earlyChildUntil", arrangement?.earlyChild?.endsAt)
        publicState.put("usageCollection", collectionHealth())
        // With a null time, effective() still selects a plan for the name and id.
        publicState.put("activePlanId", arrangement?.effective(restoredTime)?.id ?: "")
            .put("activePlanName", arrangement?.effective(restoredTime)?.name ?: "")
            .put("continuousUsedSeconds", ledger.continuous)
            .put("restAccumulatedSeconds", ledger.rest)
            .put("continuousMode", if (todayBudget.continuousSeconds == 0L) "OFF" else todayBudget.plan?.continuousMode ?: "HARD_LIMIT")
            .put("restEvidenceBoot", standbyRest.boot).put("restEvidenceElapsed", standbyRest.sinceElapsed)

    }

    /**
     * Raises rulesSuppressedUntil and never lowers it, so repeated calls can only make a
     * suppression longer. The adult expiry is passed only for an adult session that came from the
     * rule plan. While wall time is below the stored value, applyArrangementViewer treats the
     * schedule as suppressed.
     */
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
        state.put("rulesSuppressedUntil", maxOf(state.optLong("rulesSuppressedUntil"), until))
    }

    /**
     * True only while the stored early-child marker matches this scope, the current window id and
     * the viewer epoch, and the viewer is still CHILD. On a different boot the elapsed deadline
     * cannot be compared, so only the other conditions decide.
     */
    private fun earlyChildActive(scope: String?, wall: Long?): Boolean {
        val window = arrangement?.earlyAt(wall, timeSettings.timezone) ?: return false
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

    /**
     * Moves the viewer to the scheduled category for the arrangement of this device scope. It also
     * refreshes budget from the effective plan whenever the time is known.
     */
    private fun applyArrangementViewer(scope: String?, elapsed: Long, wall: Long?) {
        val current = arrangement ?: return
        if (scope.isNullOrEmpty() || scope != state.optString("ruleArrangementScope")) return
        val sourcePlan = current.effective(wall)
        if (wall != null) budget = sourcePlan.budget(wall, timeSettings.timezone)
        val earlyWindow = current.earlyAt(wall, timeSettings.timezone)
        if (earlyWindow != null &&
            wall != null &&
            !applyingViewerCommand &&
            authority.localAllowed()
        ) {
            // An early-child window already in force is left alone.
            if (earlyChildActive(scope, wall)) return
            // A window switches the viewer to CHILD once per window id, only before applyBefore,
            // only if the viewer epoch is the one the window expects, and only without an
            // appointment or a manual lock.
            if (state.optString("earlyChildId") != earlyWindow.id &&
                wall < viewingInstant(earlyWindow.applyBefore).toEpochMilli() &&
                viewer.epoch == earlyWindow.viewerEpoch &&
                viewer.appointment == null &&
                !manual.active
            ) {
                flushUsageBoundary(scope)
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
                // The deadline is kept in elapsed time on this boot. For example, elapsed = 50_000
                // with the window end 1_800_000 ms after wall time gives a deadline of 1_850_000.
                state.put("earlyChildBoot", boot).put(
                    "earlyChildDeadline",
                    elapsed + viewingInstant(earlyWindow.endsAt).toEpochMilli() - wall,
                )
                queueViewerReport()
                persist()
                return
            }
        }
        val approval = wall?.let { sourcePlan.viewerAt(it, timeSettings.timezone) }
        val home = current.home(wall, timeSettings.timezone)
        // Without wall time, the rules count as suppressed.
        val rulesSuppressed = wall == null ||
            wall < state.optLong("rulesSuppressedUntil")
        val alternateVerificationAvailable = !home &&
            !rulesSuppressed &&
            !manual.active &&
            authority.localAllowed()
        // A category chosen by handoff or command is honoured only while wall time is before
        // ruleSafeUntil, and only for non-adult categories.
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
        // The viewer already shows the category chosen outside the plan, so the plan does not
        // override it.
        if (safeCategory != null && viewer.category == safeCategory &&
            viewer.source != "RULE_PLAN"
        ) {
            return
        }
        // An adult session from a source other than the plan ends as UNCONFIRMED when time is
        // unknown or a manual lock holds. Otherwise it is cut back to the approval end, and the
        // elapsed deadline moves by the same amount: for wall W and end W+600_000, the deadline
        // becomes min(old, elapsed+600_000).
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
        // A plan adult session whose end already matches the approval needs no change.
        if (viewer.source == "RULE_PLAN" &&
            viewer.adult &&
            desired == "ADULT" &&
            approval != null &&
            viewer.expiresAt == approval.until
        ) return
        // Leaving a plan adult session suppresses that segment, so the schedule does not start it
        // again at once.
        if (viewer.adult &&
            viewer.source == "RULE_PLAN" &&
            desired != "ADULT"
        ) {
            suppressAdultSegment(wall, home)
        }
        if (desired == "ADULT") {
            // Assumes both wall time and approval are present whenever ADULT is desired. A null
            // here would throw out of tick into its failure handler.
            val verifiedWall = wall!!
            val until = approval!!.until
            flushUsageBoundary(scope)
            // Starts a plan adult session, capped at 86400 seconds and at the approval end, and
            // tags it with the applied revision.
            viewer = viewer.startWithPin(
                id = UUID.randomUUID().toString(),
                boot = boot,
                elapsed = elapsed,
                trustedNow = verifiedWall,
                seconds = 86400,
                notAfter = until,
                pinVerified = true,
                manualLocked = manual.active,
                timezone = timeSettings.timezone,
            ).copy(source = "RULE_PLAN", handledRevision = appliedRevision)
            queueViewerReport()
            return
        }
        // The category already set by the plan needs no transition. Otherwise the viewer finishes
        // into the desired category.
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
            // For example, a wall reading cached at elapsed 5_000 on this boot gives wall + 60_000
            // at elapsed 65_000. A different boot, or a gap outside 0 to 86_400_000 ms, gives
            // null.
            if (state.optString("viewerClockBoot") == boot &&
                diff in 0L..86_400_000L
            ) {
                state.optLong("viewerClockWall") + diff
            } else {
                null
            }
        }

    /**
     * The service's earliest time bound is projected to the requested elapsed time. For example,
     * earliest 1_000_000 taken at elapsed 40_000 gives 1_005_000 at elapsed 45_000. Without
     * service time, the server clock is used.
     */
    private fun localRuleTime(
        elapsed: Long,
        time: LocalServiceTime? = authority.localTime(),
    ): Long? =
        time?.earliestMillis?.let { earliest -> earliest - (time.elapsed - elapsed) }
            ?: clock.now(elapsed)

    /**
     * Same fallback as viewerNow, but using the clock's lower bound. The cached lower bound is
     * used only if syncTime stored one.
     */
    private fun viewerStartNow(elapsed: Long): Long? =
        clock.notBeforeNow(elapsed) ?: state.optLong("viewerClockElapsed").let { base ->
            val diff = elapsed - base
            if (state.has("viewerClockLower") &&
                state.optString("viewerClockBoot") == boot &&
                diff in 0L..86_400_000L
            ) {
                state.optLong("viewerClockLower") + diff
            } else {
                null
            }
        }

    /**
     * Records which usage wire versions the server supports, each clamped to 0 or 1. usageEvent
     * turns on continuity and observation fields only when the stored scope matches and the
     * version is at least 1.
     */
    fun usageProtocol(
        scope: String,
        version: Int,
        observationVersion: Int = 0,
    ) {
        worker.execute {
            state
                .put("usageContinuityScope", scope)
                .put("usageContinuityVersion", version.coerceIn(0, 1))
                .put("usageObservationVersion", observationVersion.coerceIn(0, 1))
            persist()
        }
    }

    /**
     * Encodes one slice as a wire event, chained to the prior event when there is one. newEvent
     * supplies a fresh USAGE_INTERVAL envelope whenever the encoder needs one.
     */
    private fun usageEvent(
        slice: ForegroundSlice,
        previous: JSONObject?,
        scope: String,
    ): JSONObject =
        JSONObject(UsageWireEncoder.encode(
            slice = slice,
            boot = boot,
            prior = previous?.let { protocolJson.parseToJsonElement(it.toString()) as JsonObject },
            continuitySupported =
                state.optString("usageContinuityScope") == scope &&
                    state.optInt("usageContinuityVersion") >= 1,
            observationSupported =
                state.optString("usageContinuityScope") == scope &&
                    state.optInt("usageObservationVersion") >= 1,
            newEvent = {
                protocolJson.parseToJsonElement(eventBoot.event("USAGE_INTERVAL").toString()) as JsonObject
            },
        ).toString())

    /**
     * Commits finished slices and a checkpoint of the open slice to the journal in one call. An
     * empty or null scope writes nothing. The prior event is used only for the scope it was
     * written under.
     */
    private fun writeUsage(
        slices: List<ForegroundSlice>,
        scope: String?,
    ) {
        if (scope.isNullOrEmpty()) return
        val previous = pendingUsageEvent
            .takeIf { pendingUsageScope == scope }
        val prepared =
            slices.map { slice ->
                usageEvent(slice, previous, scope)
            }
        val currentSlice = samples.snapshot()
        val currentEvent = currentSlice?.let { usageEvent(it, previous, scope) }
        // The checkpoint holds the anchor plus the open slice and its event, which is what the
        // constructor reads back after a restart.
        val checkpoint =
            JSONObject().apply {
                usageTimeline.anchor?.let { put("anchor", protocolJson.encodeToString(it)) }
                if (currentSlice != null) {
                    put("slice", protocolJson.encodeToString(currentSlice))
                    put("event", currentEvent)
                }
            }
        journal.commitUsage(
            device = scope,
            boot = boot,
            events = prepared,
            checkpoint = checkpoint,
        )
        // Becomes null when no slice is open, so the next write starts without a prior event.
        pendingUsageEvent = currentEvent
        pendingUsageScope = scope
    }

    /**
     * Closes the open slices, marks a timeline boundary and writes the slices out. Callers use it
     * at viewer, scope, block and screen transitions, so no slice spans two states.
     */
    private fun flushUsageBoundary(scope: String?) {
        val slices = samples.drain()
        usageTimeline.boundary()
        writeUsage(slices, scope)
    }

    internal fun usageDiagnostics(): JSONObject = journal.usageDiagnostics()

    /**
     * Each report gets a new eventId, which is the key used by acknowledge and fail. A copy of the
     * latest APPLIED report is kept for viewerHeartbeat.
     */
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
            .put("applied", viewer.appliedJSON())
        if (commandId.isNotEmpty()) report.put("commandId", commandId)
        if (reason.isNotEmpty()) report.put("reason", reason)
        viewerReports.put(report)
        if (status == "APPLIED") state.put("viewerLatestReport", JSONObject(report.toString()))
    }

    /**
     * Restores the remembered default viewer only when there is no arrangement and no command in
     * progress. It also needs a remote snapshot seen for this scope, no pending recovery, and no
     * queued recovery report awaiting acknowledgement.
     */
    private fun resumeDefaultViewer(scope: String?, now: Long) {
        if (arrangement != null || applyingViewerCommand) return
        if (scope.isNullOrEmpty() ||
            viewerSnapshotScope != scope ||
            state.optString("viewerRecoveryScope") == scope
        ) {
            return
        }
        if ((0 until viewerReports.length()).any { viewerReports.getJSONObject(it).has("recoveryExpectedEpoch") }) return
        val next = viewerDefaults.resume(viewer, scope, boot, now, viewerNow(now) ?: viewer.startedAt)
        if (next == viewer) return
        flushUsageBoundary(scope)
        viewer = next
        queueViewerReport()
        persist()
    }


    /**
     * Blocks the caller until the worker answers with the remembered category for the enrolled
     * device.
     */
    fun defaultViewerCategory(): String = worker.submit(Callable {
        val scope = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId").orEmpty()
        viewerDefaults.forDevice(scope)
    }).get()

    /**
     * Ignored while a recovery is pending for the current scope. A PARENT_APP applied state whose
     * command matches the desired APPLIED command is remembered as the device default. Terminal
     * phases only refresh state.
     */
    fun applyViewerMode(remote: JSONObject) = worker.execute {
        if (state.optString("viewerRecoveryScope") == viewer.deviceScope && viewer.deviceScope.isNotEmpty()) return@execute
        val credentials = NativeState(context).read().optJSONObject("credentials") ?: return@execute
        val scope = credentials.optString("deviceId") ?: return@execute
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
        if (desired.optString("phase") in listOf("EXPIRED", "REJECTED", "APPLIED")) {
            tick()
            persist(); return@execute
        }
        val current = NativeState(context).read().optJSONObject("credentials") ?: return@execute
        val currentScope = current.optString("deviceId") ?: return@execute
        if (viewer.deviceScope != currentScope) viewer = ViewerSession(currentScope)
        val command = desired.viewerCommand()
        // Without service permission, the revision is fenced so it is never applied later.
        if (!authority.allowed()) {
            state.put("serviceViewerFence", max(state.optLong("serviceViewerFence"), command.revision))
            persist(); return@execute
        }
        // Applies only revisions above both the handled revision and the fence. The flag keeps the
        // nested tick from reassigning the viewer while the command is applied.
        if (command.revision > max(viewer.handledRevision, state.optLong("serviceViewerFence"))) {
            applyingViewerCommand = true
            try {
                tick()
                flushUsageBoundary(currentScope)
                val elapsed = SystemClock.elapsedRealtime()
                last = elapsed
                val result = viewer.apply(command, boot, elapsed, viewerNow(elapsed), manual.active, viewerStartNow(elapsed))
                viewer = result.session
                // A non-adult command suppresses any adult plan segment and pins its category
                // until the current approval ends. Without trusted time, 0 is used as the wall
                // time.
                if (result.applied && command.category != "ADULT") {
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
                // An adult command drops that pin and ends child allowances, then starts the
                // 8-second announcement.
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
            // Runs after the flag is cleared, so the schedule logic can react to the new viewer.
            tick()
        }
    }

    /**
     * Ends the local override and returns applied relief to RESTORED, so child allowances do not
     * carry into an adult session.
     */
    private fun clearChildAllowances() {
        latch = latch.copy(overrideBoot = "", overrideUntilElapsed = 0L)
        if (relief.mode != "NONE" && relief.phase == "APPLIED")
            relief = relief.copy(mode = "NONE", phase = "RESTORED")
    }

    /**
     * Fences the current viewer and relief revisions and resets them, moving the viewer epoch
     * forward by one. It returns whether anything changed, so callers know to persist.
     */
    private fun discardRemoteAllowances(): Boolean {
        var discarded = false
        if (viewer.adult || viewer.appointment != null) {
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

    /**
     * Whether the admin session is valid is read on the caller thread when this is called.
     */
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

    /**
     * Errors are reported as exception message codes, posted to the main thread, and null means
     * success. When no PIN is required, stored viewer preferences with a positive revision are
     * needed; otherwise the admin session must have verified the PIN.
     */
    private fun beginAdult(
        seconds: Int,
        cutoffMinute: Int?,
        sessionPinVerified: Boolean,
        onResult: (String?) -> Unit
    ) = worker.execute {
        val error = runCatching {
            if (!authority.localActionsAllowed()) throw IllegalStateException("SERVICE_INACTIVE")
            val requiresPin = viewerRequiresPinNow()
            val verified = if (!requiresPin) {
                (state.optJSONObject("viewerPreferences")?.optLong("revision", 0) ?: 0) > 0
            } else {
                sessionPinVerified
            }
            if (!verified) throw IllegalStateException("LOCAL_PIN_REQUIRED")
            val pairedNow = NativeState(context).read().optJSONObject("credentials")
                ?: throw IllegalStateException("PAIRING_REQUIRED")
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
            // For example, 3600 seconds gives now + 3_600_000. An enabled cutoff clamps this to
            // the end of the current window and fails if no window applies now.
            var effectiveEnd = now + seconds * 1000L
            // A cutoff minute of -1 skips the viewing-window cutoff.
            if (cutoffMinute != -1) {
                if (prefs?.optBoolean("cutoffEnabled") == true) {
                    effectiveEnd = minOf(
                        effectiveEnd,
                        viewerWindowNow()?.endAt(now) ?: throw IllegalStateException("VIEWER_OUTSIDE_WINDOW")
                    )
                }
            }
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
            // A pending appointment is rejected as MODE_CHANGED because this local start replaces
            // it.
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
        Handler(Looper.getMainLooper()).post { onResult(error) }
    }

    /**
     * Does nothing when there is no appointment. A failure without a message is reported as
     * LOCAL_STATE_ERROR.
     */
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


    /**
     * Only non-adult categories are accepted, and a wrong category throws on the caller thread.
     * The chosen category is pinned until the current approval ends, so the schedule does not
     * overturn it at once.
     */
    fun handoffViewer(category: String, onResult: ((String?) -> Unit)?) {
        require(category in listOf("CHILD", "SHARED", "UNCONFIRMED"))
        worker.execute {
            val failure = runCatching {
                if (!authority.localActionsAllowed()) throw IllegalStateException("SERVICE_INACTIVE")
                    val credentials = NativeState(context).read().optJSONObject("credentials")
                    val scope = credentials?.optString("deviceId")?.takeIf { it.isNotBlank() }
                    ?: throw IllegalStateException("PAIRING_REQUIRED")
                    if (viewer.deviceScope != scope) {
                        viewer = ViewerSession(scope)
                    }
                    tick()
                flushUsageBoundary(scope)
                    val bootMs = SystemClock.elapsedRealtime(); last = bootMs
                    // Without trusted time, the wall time is extrapolated from the session start.
                    // A negative elapsed difference becomes zero.
                    val now = viewerNow(bootMs) ?: (viewer.startedAt + (bootMs - viewer.startedElapsed).coerceAtLeast(0L))
                    val appointment = viewer.appointment
                    suppressAdultSegment(now)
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
            val error = failure.exceptionOrNull()?.let { it.message ?: "LOCAL_STATE_ERROR" }
                Handler(Looper.getMainLooper()).post { onResult?.invoke(error) }
        }
    }

    /**
     * Returns copies for the current device only, oldest first and at most 100, so callers cannot
     * change the queue.
     */
    fun pendingViewerReports(): List<JSONObject> = worker.submit<List<JSONObject>> {
            val credentials = NativeState(context).read().optJSONObject("credentials")
            val scope = credentials?.optString("deviceId").orEmpty()
            (0 until viewerReports.length()).map { JSONObject(viewerReports.getJSONObject(it).toString()) }
                .filter { it.optString("deviceScope") == scope }.take(100)
        }.get()

    /**
     * Removes the first report with the same eventId and persists. An unknown id changes nothing.
     */
    fun acknowledgeViewerReport(report: JSONObject) { worker.submit<Unit> {
                val eventId = report.optString("eventId")
                    for (index in 0 until viewerReports.length()) if (viewerReports.getJSONObject(index).optString("eventId") == eventId) {
                            viewerReports.remove(index); persist(); break
                        }
            }.get()
    }

    /**
     * Keeps at most 32 failures, dropping the oldest first.
     */
    private fun archiveViewerReport(report: JSONObject, reason: String) {
        val failures = state.optJSONArray("viewerReportFailures") ?: JSONArray()
        if (failures.length() >= 32) failures.remove(0)
        failures.put(JSONObject().put("report", report).put("reason", reason))
        state.put("viewerReportFailures", failures)
    }

    /**
     * Reports for another scope are ignored. A failure marks the scope for recovery when an
     * APPLIED report failed, the caller reports a mismatch, the latest report failed, or a local
     * adult session has no preferences revision.
     */
    fun failViewerReport(report: JSONObject, reason: String, mismatch: Boolean) { worker.submit<Unit> {
                val scope = report.getString("deviceScope")
                if (scope != viewer.deviceScope) return@submit
                val eventId = report.getString("eventId")
                    for (index in 0 until viewerReports.length()) if (viewerReports.getJSONObject(index).optString("eventId") == eventId) { viewerReports.remove(index); break }
                archiveViewerReport(report, reason)
                val latest = state.optJSONObject("viewerLatestReport")?.optString("eventId") == eventId
                if (latest) state.remove("viewerLatestReport")
                if (report.optString("status") == "APPLIED" || mismatch || latest || viewer.adult && viewer.source == "LOCAL_SETTING" && viewer.preferencesRevision <= 0L) {
                    state.put("viewerRecoveryScope", scope)
                }
                persist()
            }.get()
    }

    /**
     * Runs only with service permission, a pending recovery for the viewer's scope, trusted server
     * time, and a non-negative epoch and revision.
     */
    fun prepareViewerRecovery(remote: JSONObject) { worker.submit<Unit> {
                if (!authority.allowed()) return@submit
                    val scope = viewer.deviceScope
                if (scope.isEmpty() || state.optString("viewerRecoveryScope") != scope) return@submit
                    val epoch = remote.optJSONObject("applied")?.optLong("epoch", -1L) ?: -1L
                    val revision = remote.optLong("revision", -1L)
                    val bootMs = SystemClock.elapsedRealtime()
                    val now = clock.now(bootMs)
                    if (now == null || epoch < 0 || revision < 0) return@submit
                    flushUsageBoundary(scope)
                    // Queued reports for this scope are archived and replaced by a single recovery report
                    for (index in viewerReports.length() - 1 downTo 0) {
                        val report = viewerReports.getJSONObject(index)
                        if (report.optString("deviceScope") == scope) {
                            archiveViewerReport(report, "SUPERSEDED_BY_RECOVERY")
                            viewerReports.remove(index)
                        }
                    }
                    viewer = viewer.recoverReportChain(epoch, revision, boot, bootMs, now)
                    queueViewerReport(policyRevision = revision)
                // The last entry is the report just queued. Its recoveryExpectedEpoch holds
                // resumeDefaultViewer back until it is acknowledged.
                viewerReports.getJSONObject(viewerReports.length() - 1).put("recoveryExpectedEpoch", epoch)
                    state.put("viewerLatestReport", JSONObject(viewerReports.getJSONObject(viewerReports.length() - 1).toString()))
                    state.remove("viewerRecoveryScope")
                persist()
                    tick()
            }.get()
    }

    /**
     * Makes sure a latest report exists before returning a copy. It returns null before any scope
     * is known.
     */
    fun viewerHeartbeat(): JSONObject? = worker.submit<JSONObject?> {
            if (viewer.deviceScope.isEmpty()) return@submit null
            if (!state.has("viewerLatestReport")) { queueViewerReport(); persist() }
            state.optJSONObject("viewerLatestReport")?.let { JSONObject(it.toString()) }
        }.get()
    /**
     * The scope is stored with the preferences, so viewerRequiresPinNow applies them only to the
     * same device.
     */
    fun cacheViewerPreferences(value: JSONObject) {
        worker.execute {
                val scope = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId") ?: return@execute
            state.put("viewerPreferences", value).put("viewerPreferencesScope", scope)
            persist() }
    }
    /**
     * Reads the volatile settings directly, without going through the worker.
     */
    fun deviceTimezone(): String = timeSettings.timezone

    fun viewerInfo(): JSONObject = worker.submit<JSONObject> {
            viewer.appliedJSON().also { json ->
                    viewer.appointment?.let { appointment ->
                            json.put("appointment", JSONObject()
                                    .put("startsAt", Instant.ofEpochMilli(appointment.command.startsAt).toString())
                                    .put("expiresAt", Instant.ofEpochMilli(appointment.command.expiresAt).toString())
                .put("timezone", appointment.command.timezone))
                        }
                }
        }.get()
    /**
     * Defaults are minute 540 (09:00) to minute 990 (16:30). There is no window unless the cutoff
     * is enabled and weekdays are present.
     */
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
            // For example, 540 to 990 is formatted as "09:00 – 16:30".
            viewerWindowNow()?.let { String.format("%02d:%02d – %02d:%02d", it.startMinute / 60, it.startMinute % 60, it.endMinute / 60, it.endMinute % 60) }
        }.get()

    /**
     * A PIN is required unless preferences stored for the current device set requireTvPin to
     * false.
     */
    private fun viewerRequiresPinNow(): Boolean {
        val scope = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId")
            ?: return true
        return if (scope.isNotBlank() && state.optString("viewerPreferencesScope") == scope) state.optJSONObject("viewerPreferences")?.optBoolean("requireTvPin", true) ?: true else true
    }

    fun viewerRequiresPin(): Boolean = worker.submit<Boolean> { viewerRequiresPinNow() }.get()

    /**
     * Defaults to 7200 seconds and is clamped to between 15 minutes and 24 hours.
     */
    fun viewerDefaultSeconds(): Int = worker.submit<Int> {
            (state.optJSONObject("viewerPreferences")?.optInt("defaultDurationSeconds", 7200) ?: 7200).coerceIn(15 * 60, 24 * 60 * 60)
        }.get()

    fun viewerAvailability(allowed: Boolean) { worker.execute {
            state.put("viewerAllowed", allowed)
            // Turning the feature off also revokes any appointment and adult session.
            persist(); if (!allowed) revokeViewer()
        }
    }


    /**
     * A pending appointment is rejected, and an adult session finishes as UNCONFIRMED from the
     * DEFAULT source.
     */
    fun revokeViewer() = worker.execute {
        viewer.appointment?.let {
            viewer = viewer.copy(appointment = null)
            queueViewerReport("REJECTED", "AUTHORIZATION_REVOKED", it.command.commandId, it.command.revision)
            persist()
        }
        if (viewer.adult) {
            flushUsageBoundary(viewer.deviceScope)
            val now = SystemClock.elapsedRealtime()
            viewer = viewer.finish("UNCONFIRMED", "DEFAULT", boot, now, viewerNow(now) ?: viewer.startedAt, "AUTHORIZATION_REVOKED")
            queueViewerReport()
            persist()
            tick()
        }
    }

    /**
     * Remaining time is computed at the moment of queueing, using current rule time.
     */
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
        // Revisions at or below the fence are never applied. A new device scope accepts any newer
        // revision; the same scope needs a revision above the current one.
        if (revision <= max(0L, state.optLong("serviceReliefFence"))) return@execute
        if (deviceId != relief.deviceScope || revision > relief.revision) {
            val now = SystemClock.elapsedRealtime()
            relief = relief.apply(
                id = remote.getString("grantId"),
                rev = revision,
                scope = deviceId,
                nextMode = remote.getString("mode"),
                seconds = remote.optInt("durationSeconds"),
                applyBefore = viewingReliefMillis(remote, "applyBefore"),
                notAfter = viewingReliefMillis(remote, "expiresAt"),
                boot = boot,
                elapsed = now,
                trustedNow = clock.now(now)
            )
            queueReliefReport()
            persist()
            tick()
        }
    }

    /**
     * An absent or blank field becomes 0.
     */
    private fun viewingReliefMillis(data: JSONObject, field: String): Long =
        data.optString(field).takeIf { it.isNotBlank() }?.let { viewingInstant(it).toEpochMilli() } ?: 0L

    /**
     * Copies for the current device only. Nothing is returned when not paired.
     */
    fun pendingReliefReports(): List<JSONObject> = worker.submit(Callable {
        val deviceId = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId").orEmpty()
        (0 until reliefReports.length()).map { JSONObject(reliefReports.getJSONObject(it).toString()) }.filter { deviceId.isNotEmpty() && it.optString("deviceScope") == deviceId }
    }).get()

    fun acknowledgeReliefReport(report: JSONObject) {
        worker.submit {
            for (index in 0 until reliefReports.length()) {
                val current = reliefReports.getJSONObject(index)
                // A report matches only when scope, grant, revision and state are all equal, so a
                // later state for the same grant stays queued.
                if (current.optString("deviceScope") == report.optString("deviceScope") && current.optString("grantId") == report.optString("grantId") && current.optLong("revision") == report.optLong("revision") && current.optString("state") == report.optString("state")) {
                    reliefReports.remove(index)
                    persist()
                    break
                }
            }
        }.get()
    }

    /**
     * Remaining milliseconds are rounded up to whole seconds.
     */
    private fun queueManualReport() {
        manualReports.put(JSONObject()
            .put("deviceScope", manual.deviceScope)
            .put("lockId", manual.lockId)
            .put("revision", manual.revision)
            .put("state", manual.phase)
            .put("remainingSeconds", (manual.remainingMs + 999) / 1000))
    }

    /**
     * Ignores fenced revisions, non-positive revisions, revisions not above the current lock or
     * the last rejection for this scope, and deliveries outside the allowed time.
     */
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
        if (revision <= max(if (deviceId == manual.deviceScope) manual.revision else 0L, if (deviceId == state.optString("rejectedManualScope")) state.optLong("rejectedManualRevision") else 0L) || revision <= 0L) return@execute
        val active = remote.optBoolean("active")
        val now = SystemClock.elapsedRealtime()
        val ruleTime = clock.now(now)
        val arrangedAt = if (remote.has("deliverBy")) remote.optString("deliverBy") else null
        if (!manualLockDeliveryAllowed(active, arrangedAt, ruleTime)) return@execute
        // An activation needs a configured PIN and overlay access. Without them the revision is
        // recorded as rejected and reported with reason LOCK_PERMISSION_REQUIRED.
        if (active && (!PinSecurity(context).configured() || !OverlayAccess.available(context))) {
            state.put("rejectedManualRevision", revision).put("rejectedManualScope", deviceId)
            manualReports.put(JSONObject().put("deviceScope", deviceId).put("lockId", remote.getString("lockId")).put("revision", revision).put("state", "REJECTED").put("remainingSeconds", 0).put("reason", "LOCK_PERMISSION_REQUIRED"))
            persist()
            return@execute
        }
        manual = manual.apply(
            id = remote.getString("lockId"),
            rev = revision,
            enabled = active,
            seconds = remote.getInt("durationSeconds"),
            boot = authority.boot,
            elapsed = now,
            trustedNow = ruleTime,
            scope = deviceId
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

    /**
     * Does nothing if the sync is refused. Otherwise it moves the timeline anchor when needed,
     * flushing slices when the anchor changes.
     */
    fun syncTime(server: Long, requestElapsed: Long, responseElapsed: Long, settings: DeviceTimeSettings?) = worker.execute {
        if (!clock.sync(server, requestElapsed, responseElapsed)) return@execute
        val elapsed = SystemClock.elapsedRealtime()
        val ruleTime = clock.now(elapsed)
        val cachedNow = ruleTime?.minus(elapsed - last)
        if (cachedNow != null && usageTimeline.synchronize(last, cachedNow)) {
            flushUsageBoundary(viewer.deviceScope)
        }
        // Caches the wall time and lower bound at the response instant for this boot. viewerNow
        // and viewerStartNow use them when the clock is not trusted.
        state.put("viewerClockBoot", boot)
            .put("viewerClockElapsed", responseElapsed)
            .put("viewerClockWall", clock.now(responseElapsed))
            .put("viewerClockLower", clock.notBeforeNow(responseElapsed))
        // When the timezone changes, the ledgers, latch and adult day are rebased from the local
        // date in the old zone to the local date in the new zone at the same instant.
        if (settings != null && settings.supersedes(timeSettings)) {
            if (settings.timezone != timeSettings.timezone) {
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
            timeSettings = settings
            state.put("deviceTimezone", settings.timezone)
                .put("timeSettingsRevision", settings.revision)
                .put("timeSettingsScope", settings.deviceScope)
        }
        persist()
    }

    /**
     * now is taken on the caller thread, so standbySince records the screen event rather than the
     * time the worker got to it.
     */
    fun screenBoundary(interactive: Boolean) {
        val now = SystemClock.elapsedRealtime()
        worker.execute {
            // An adult session on this boot enters standby when the screen goes off.
            if (!interactive && viewer.adult && viewer.bootId == boot && viewer.standbySince < 0) {
                viewer = viewer.copy(standbySince = now)
            }
            flushUsageBoundary(viewer.deviceScope)
            tick(interactive)
            // Reset after the tick, so the sub-second remainder from before the screen change is
            // not credited.
            last = SystemClock.elapsedRealtime()
            persist()
        }
    }

    /**
     * The child quota applies only to the device scope that received the rule arrangement.
     */
    private fun scopedChildQuota(deviceScope: String?): ChildQuotaPolicy? =
        childQuota.takeIf {
            deviceScope?.isNotEmpty() == true &&
                state.optString("ruleArrangementScope") == deviceScope
        }

    fun isBlocked(): Boolean = blocked
    internal fun debugWindowStatus(): JSONObject = overlay.debugWindowStatus()
    fun status(): JSONObject = JSONObject(publicState.toString())

    /**
     * Runs on the caller thread and reads the stored state rather than the in-memory fields. When
     * the effective plan lacks these values, it falls back to blocking worker queries, so it must
     * not be called from the worker.
     */
    fun rulePreview(): JSONObject {
        val stored = store.read()
        val ownerId = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId")
            ?.takeIf(String::isNotEmpty)
        if (ownerId == null || ownerId != stored.optString("ruleArrangementScope")) {
            return JSONObject().put("available", false)
        }
        val time = localRuleTime(SystemClock.elapsedRealtime())
        val storedArrangement = stored.optString("ruleArrangement").takeIf(String::isNotEmpty)
            ?.let { value -> runCatching { protocolJson.decodeFromString<RuleArrangement>(value) }.getOrNull() }
        val effective = storedArrangement?.effective(time)
        val storedBudget = stored.optString("budget").takeIf(String::isNotEmpty)
            ?.let { value -> runCatching { protocolJson.decodeFromString<LocalBudget>(value) }.getOrNull() }
            ?: LocalBudget()
        val settings = effective?.settings ?: RuleSettings(
            dailySeconds = storedBudget.dailySeconds,
            weeklySeconds = storedBudget.weeklySeconds,
            continuousSeconds = storedBudget.continuousSeconds,
            plan = storedBudget.plan,
        )
        return JSONObject()
            .put("retainedRuleLock", publicState.optBoolean("retainedRuleLock"))
            .put("ruleSuppressedUntil", publicState.optString("ruleSuppressedUntil"))
            .put("available", true)
            .put("hasPlan", effective != null)
            .put("name", effective?.name.orEmpty())
            .put("planId", effective?.id.orEmpty())
            .put("revision", stored.optLong("appliedRevision"))
            .put("settings", JSONObject(protocolJson.encodeToString(settings)))
            .put("slots", JSONArray(protocolJson.encodeToString(effective?.slots ?: emptyList())))
            .put("requireTvPin", effective?.requireTvPin ?: viewerRequiresPin())
            .put("adultDurationSeconds", effective?.adultDurationSeconds ?: viewerDefaultSeconds())
            .put("clockTrusted", time != null)
    }

    /**
     * Refreshes state after a change in the lock surface. Failures are swallowed here.
     */
    fun securitySurfaceChanged() {
        worker.execute { runCatching { tick() } }
    }

    fun endTemporaryAllowance(onResult: (Boolean) -> Unit = {}) = changeLocalViewing(onResult) {
        dayAllowance = null
        latch = latch.copy(overrideUntilElapsed = 0L)
    }

    /**
     * Needs trusted service time. The allowance is tied to the current password revision, and any
     * local override ends.
     */
    fun unlockToday(onResult: (Boolean) -> Unit) = changeLocalViewing(onResult) {
        val time = authority.localTime() ?: error("TIME_UNTRUSTED")
        dayAllowance = time.allowToday(authority.boot, timeSettings.timezone, pins.passwordRevision()) ?: error("TIME_UNTRUSTED")
        latch = latch.copy(overrideUntilElapsed = 0L)
    }
    /**
     * A manual lock is released with the PIN unless a day allowance holds or the device is offline
     * after a reboot. Otherwise the latch gets a temporary override, and the local unlock count
     * goes up.
     */
    fun unlockForVerifiedAdmin(onResult: (Boolean) -> Unit = {}) = changeLocalViewing(onResult) {
        val offlineReboot = authority.localReason() == "OFFLINE_REBOOT"
        if (manual.active && !offlineReboot) {
            if (dayAllowance == null) {
                manual = manual.releaseWithPin(true)
                queueManualReport()
            }
        } else if (dayAllowance == null) {
            latch = latch.allowTemporarily(true, authority.boot, SystemClock.elapsedRealtime(), 10)
            state.put("lastLocalUnlockAtElapsed", SystemClock.elapsedRealtime()).put("localUnlockCount", state.optLong("localUnlockCount") + 1)
        }
    }

    /**
     * The admin session generation is captured on the caller thread and checked again on the
     * worker, so a session that changed in between fails. Any failure posts false and skips
     * persist.
     */
    private fun changeLocalViewing(onResult: (Boolean) -> Unit, change: () -> Unit) {
        val generation = AdminSession.generation
        worker.execute {
            val complete = runCatching {
                check(AdminSession.valid() && AdminSession.generation == generation && pins.configured())
                check(authority.localAllowed())
                change()
                persist()
                tick()
            }.isSuccess
            Handler(Looper.getMainLooper()).post { onResult(complete) }
        }
    }

    /**
     * Validation runs on the caller thread and throws IllegalArgumentException. Daily seconds go
     * up to 86_400 and weekly up to 604_800; continuous seconds are 0 or 60 to 14_400.
     */
    fun applyRemote(
        revision: Long,
        dailySeconds: Long,
        weeklySeconds: Long,
        continuousSeconds: Long,
        plan: ViewingPlan?,
        rules: RuleArrangement?,
        quota: ChildQuotaPolicy?,
    ) {
        require(quota == null || quota.valid() && quota.revision <= revision)
        require(rules == null || rules.valid())
        require(revision > 0 && dailySeconds in 0..86_400 && weeklySeconds in 0..604_800 &&
            (continuousSeconds == 0L || continuousSeconds in 60..14_400))
        require(plan == null || plan.valid())
        worker.execute {
            // Stale revisions, or a missing PIN, are ignored quietly on the worker.
            if (revision <= appliedRevision || !PinSecurity(context).configured()) return@execute
            val ownerId = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId")
                ?: return@execute
            arrangement = rules
            this.childQuota = quota
            state.put("ruleArrangementScope", ownerId)
            // The rest length comes from the plan, or 300 seconds without one.
            budget = LocalBudget(dailySeconds, weeklySeconds, continuousSeconds, plan?.restSeconds ?: 300, plan)
            appliedRevision = revision
            state.put("appliedRevision", revision)
            persist(); tick()
        }
    }

    /**
     * The admin session is checked on the caller thread. Setting the revision to zero lets the
     * next applyRemote apply any positive revision again.
     */
    fun resetRemoteRevisionForRepair() {
        check(AdminSession.valid()) { "LOCAL_PIN_REQUIRED" }
        worker.execute {
            appliedRevision = 0L
            state.put("appliedRevision", 0)
            persist()
        }
    }
}
