package app.tvinfo.agent

import android.content.Context
import app.tvinfo.core.BudgetLedger
import app.tvinfo.core.ChildQuotaPolicy
import app.tvinfo.core.ControlLatch
import app.tvinfo.core.DeviceTimeSettings
import app.tvinfo.core.ForegroundSamples
import app.tvinfo.core.LocalBudget
import app.tvinfo.core.LocalDayAllowance
import app.tvinfo.core.ManualLockState
import app.tvinfo.core.PlanLedger
import app.tvinfo.core.RuleArrangement
import app.tvinfo.core.ServerClock
import app.tvinfo.core.StandbyRest
import app.tvinfo.core.UsageTimeline
import app.tvinfo.core.ViewerDefaults
import app.tvinfo.core.ViewerSession
import app.tvinfo.core.ViewingRelief
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import org.json.JSONArray
import org.json.JSONObject

class LocalControl private constructor(private val context: Context) {
    /**
     * One daemon thread runs all scheduled work in order and does not keep the process alive on
     * its own.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "tvinfo-local-control").apply { isDaemon = true }
    }
    private val store = NativeState(context)
    private val boot = BootIdentity(context).read()
    private val authority = ServiceAuthority(context, worker)
    private val player = PlayerControl(context, store, boot)
    private val overlay = LockOverlay(context)
    private val pins = PinSecurity(context, store)
    private val ending = EndingOverlay(context, player, pins)
    private val clock = ServerClock(store)
    private val journal = AgentJournal(context)
    private val eventBoot = BootIdentity(context)

    private var state = store.control()
    /**
     * Boot identity is part of the scope, so a usage checkpoint saved in an earlier boot will not
     * match this one.
     */
    private val checkpointScope = "${context.packageName}|$boot"
    private val usageCheckpoint = store.usageCheckpoint()
    private var pendingUsageEvent = JSONObject(usageCheckpoint.optString(BootIdentity.EVENT_KEY, "{}"))
    private var pendingUsageScope = usageCheckpoint.optString(BootIdentity.SCOPE_KEY)
    private val usageTimeline = UsageTimeline()
    private val samples = ForegroundSamples(context)

    @Volatile private var timeSettings = DeviceTimeSettings.snapshot(context)

    private var budget = LocalBudget.fromJson(state.optJSONObject("budgetState"))
    /**
     * The ledger is rebuilt from the budget's snapshot rather than read from its own saved key.
     */
    private var ledger = BudgetLedger.fromJson(budget.snapshot())
    private var planLedger = PlanLedger.fromJson(state.optJSONObject("planLedgerState"))
    private var latch = ControlLatch.fromJson(state.optJSONObject("latchState"))
    private var manual = ManualLockState.fromJson(state.optJSONObject("manualState"))
    private var relief = ViewingRelief.fromJson(state.optJSONObject("reliefState"))
    private var dayAllowance = LocalDayAllowance.fromJson(state.optJSONObject("dayAllowance"))
    private var viewer = ViewerSession.fromJson(state.optJSONObject("viewerState"))
    private var viewerSnapshotScope = state.optString("viewerSnapshotScope")
    private var viewerDefaults = ViewerDefaults.fromJson(
        store.viewingPolicy()?.optJSONObject("viewerDefaults"),
    )
    /**
     * Parsed from text into a separate array, so appending here leaves the array inside state
     * unchanged; missing entries start empty.
     */
    private val viewerReports = JSONArray(state.optJSONArray("viewerReports")?.toString() ?: "[]")
    private var deviceLedger = BudgetLedger.fromJson(state.optJSONObject("deviceLedger"))
    private var applyingViewerCommand = false
    private var viewerAnnounceUntil = 0L
    private val reliefReports = JSONArray(state.optJSONArray("reliefReports")?.toString() ?: "[]")
    private val manualReports = JSONArray(state.optJSONArray("manualReports")?.toString() ?: "[]")
    private var arrangement = RuleArrangement.fromJson(state.optJSONObject("ruleArrangement"))
    private var childQuota = ChildQuotaPolicy.fromJson(state.optJSONObject("childQuota"))
    private var appliedRevision = 0L

    private var standbyRest = StandbyRest.fromJson(state.optJSONObject("standbyRestState"))

    private var last = 0L
    private var lastObservation = 0L
    @Volatile private var blocked = false
    /**
     * Runs during construction, so only properties declared above this line hold their loaded
     * values when publicState() and viewingOptions() execute.
     */
    @Volatile private var publicState = publicState()
    @Volatile private var viewingOptions = viewingOptions()
    private var usageDeviceScope = ""
    init {
        // Resumes scheduled work after a restart if a time guard was held or time-setting changes
        // were still queued.
        if (state.optBoolean("timeGuardHeld") || (state.optJSONArray("pendingTimeSettings")?.length() ?: 0) > 0) {
            scheduleWork()
        }
        observeTimeSettings()
        observeUsagePermission()
        observeAdmission()
        observeDeviceOwner()
        pins.onNfcTag = { tag -> overlay.deliverNfcTag(tag) }
        if (pins.hasPin()) {
            scheduleWork()
        }
        observe()
    }
    companion object {
        @Volatile private var instance: LocalControl? = null

        // Double-checked lazy creation of the shared instance on the application context.
        fun get(context: Context): LocalControl = instance ?: synchronized(this) {
            // Keeps the application context so the shared instance does not hold on to a caller's
            // Activity or Service.
            instance ?: LocalControl(context.applicationContext).also { instance = it }
        }
    }
}
