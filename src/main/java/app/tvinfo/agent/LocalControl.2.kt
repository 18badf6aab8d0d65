package app.tvinfo.agent

import android.content.Context
import android.os.SystemClock
import app.tvinfo.core.BudgetLedger
import app.tvinfo.core.ChildQuotaPolicy
import app.tvinfo.core.ControlLatch
import app.tvinfo.core.DeviceTimeSettings
import app.tvinfo.core.ForegroundSamples
import app.tvinfo.core.ForegroundSlice
import app.tvinfo.core.LocalBudget
import app.tvinfo.core.LocalDayAllowance
import app.tvinfo.core.ManualLockState
import app.tvinfo.core.PlanLedger
import app.tvinfo.core.RuleArrangement
import app.tvinfo.core.ServerClock
import app.tvinfo.core.StandbyRest
import app.tvinfo.core.UsageTimeAnchor
import app.tvinfo.core.UsageTimeline
import app.tvinfo.core.ViewerDefaults
import app.tvinfo.core.ViewerSession
import app.tvinfo.core.ViewingRelief
import app.tvinfo.core.enforced
import app.tvinfo.core.protocolJson
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class LocalControl private constructor(private val context: Context) {
    companion object {
        fun get(context: Context): LocalControl =
            instance ?: synchronized(this) {
                // applicationContext is used so the singleton never holds a shorter-lived Context.
                instance ?: LocalControl(context.applicationContext).also { instance = it }
            }
    }

    /**
     * A single thread means ticks never run concurrently with each other.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val store = NativeState(context, "control")
    private val boot = BootIdentity(context).id
    private val authority = ServiceAuthority.get(context)
    private val player = PlayerControl(context)
    private val overlay = LockOverlay(context) { unlockForVerifiedAdmin(it) }
    private val pins = PinSecurity(context)
    private val ending = EndingOverlay(context)
    private val clock = ServerClock()
    private val journal = AgentJournal(context)
    private val eventBoot = BootIdentity(context)
    private var state = store.read()
    private val checkpointScope = NativeState(context).read()
        .optJSONObject("credentials")
        ?.optString("deviceId") ?: ""
    /**
     * With no stored deviceId, there is no checkpoint, pending event or usage scope.
     */
    private val usageCheckpoint = checkpointScope.takeIf { it.isNotEmpty() }?.let {
        journal.usageCheckpoint(it, boot)
    }
    private var pendingUsageEvent = usageCheckpoint?.optJSONObject("event")
    private var pendingUsageScope = checkpointScope
    /**
     * The checkpoint anchor takes precedence over the persisted one. An anchor that fails to
     * decode becomes null instead of aborting construction.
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
    private val samples = ForegroundSamples(
        usageCheckpoint?.optString("slice")
            ?.takeIf(String::isNotEmpty)
            ?.let { protocolJson.decodeFromString<ForegroundSlice>(it) }
    )
    /**
     * Defaults are used when fromWire returns null. A missing revision reads as -1.
     */
    @Volatile private var timeSettings = DeviceTimeSettings.fromWire(
        state.optString("timeSettingsScope"),
        state.optLong("timeSettingsRevision", -1),
        state.optString("deviceTimezone")
    ) ?: DeviceTimeSettings()
    /**
     * Unlike the guarded decodes, malformed JSON here throws out of the constructor.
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
     * This stays null when absent or undecodable, and no default is substituted.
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
     * This starts empty on every construction and is not read from stored state.
     */
    private var viewerSnapshotScope = ""
    private var viewerDefaults = state.optString("viewerDefaults").takeIf(String::isNotEmpty)
        ?.let {
            runCatching { protocolJson.decodeFromString<ViewerDefaults>(it) }
                .getOrNull()
        }
        ?: ViewerDefaults()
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
     * optLong yields 0 when the key is missing.
     */
    private var appliedRevision = state.optLong("appliedRevision")
    private var standbyRest = state.optString("standbyRest").takeIf { it.isNotEmpty() }
        ?.let {
            runCatching { protocolJson.decodeFromString<StandbyRest>(it) }
                .getOrNull()
        } ?: StandbyRest()
    /**
     * elapsedRealtime is monotonic, so wall-clock or timezone changes do not shift it.
     */
    private var last = SystemClock.elapsedRealtime()
    private var lastObservation = last
    /**
     * This is computed at construction so an active manual lock or enforced latch blocks playback
     * before the first tick runs.
     */
    @Volatile private var blocked = manual.active ||
        latch.enforced(authority.boot, last)
    @Volatile private var publicState = JSONObject()
    @Volatile private var viewingOptions = LocalViewingOptions()
    private var usageDeviceScope: String? = checkpointScope.takeIf { it.isNotEmpty() }

    init {
        // A throw escaping this task would stop all later runs of the executor. Fixed delay means
        // a slow tick postpones the next one instead of overlapping it.
        worker.scheduleWithFixedDelay({
            runCatching { tick() }
                .onFailure {
                    // Errors are caught so the periodic tick keeps running.
                    runCatching { publishCollectionFailure() }
                    // The failure fails open only when local control is not allowed. Otherwise
                    // playback stays blocked behind the overlay.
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
}
