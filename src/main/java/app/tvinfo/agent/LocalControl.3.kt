package app.tvinfo.agent

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import app.tvinfo.core.BudgetLedger
import app.tvinfo.core.ChildQuotaPolicy
import app.tvinfo.core.ControlLatch
import app.tvinfo.core.LocalBudget
import app.tvinfo.core.LocalDayAllowance
import app.tvinfo.core.ManualLockState
import app.tvinfo.core.PlanLedger
import app.tvinfo.core.RuleArrangement
import app.tvinfo.core.StandbyRest
import app.tvinfo.core.UsageCollectionHealth
import app.tvinfo.core.UsageTimeline
import app.tvinfo.core.ViewerDefaults
import app.tvinfo.core.ViewerSession
import app.tvinfo.core.ViewingRelief
import app.tvinfo.core.protocolJson
import app.tvinfo.core.usageCollectionState
import kotlinx.serialization.encodeToString
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

public class LocalControl(
    private val context: Context,
    private val store: NativeState,
    private val authority: ServiceAuthority,
) {
    private lateinit var state: JSONObject
    private val usageTimeline: UsageTimeline = UsageTimeline()
    private lateinit var budget: LocalBudget
    private lateinit var ledger: BudgetLedger
    private lateinit var planLedger: PlanLedger
    private lateinit var latch: ControlLatch
    private lateinit var manual: ManualLockState
    private lateinit var relief: ViewingRelief
    private var dayAllowance: LocalDayAllowance? = null
    private lateinit var viewer: ViewerSession
    private lateinit var viewerDefaults: ViewerDefaults
    private val viewerReports: JSONArray = JSONArray()
    private lateinit var deviceLedger: BudgetLedger
    private val reliefReports: JSONArray = JSONArray()
    private val manualReports: JSONArray = JSONArray()
    private var arrangement: RuleArrangement? = null
    private var childQuota: ChildQuotaPolicy? = null
    private lateinit var standbyRest: StandbyRest

    /**
     * Replaced as a whole rather than edited, so other threads see either the old snapshot or the
     * new one.
     */
    @Volatile
    private var publicState: JSONObject = JSONObject()

    @Volatile
    lateinit var viewingOptions: LocalViewingOptions
        private set

    private fun collectionHealth(collectionFailed: Boolean = false): JSONObject {
        val localNow: Long? = localRuleTime(SystemClock.elapsedRealtime())
        // Reads the enrolled device id from stored credentials; if it differs from the device that
        // recorded the last sample, that sample is ignored.
        val enrolledDevice: String? = NativeState(context).read().optJSONObject("credentials")
            ?.optString("deviceId")
        // optLong yields 0 when the key is missing, and the check below treats 0 as "no sample".
        val recordedAt: Long = state.optLong("lastUsageSampleAt")
        val recordedForThisDevice: Boolean =
            recordedAt > 0 && enrolledDevice == state.optString("lastUsageSampleDevice")
        // A sample counts only if it belongs to the enrolled device and is not ahead of the local rule time.
        val lastUsageTime: Long? =
            recordedAt.takeIf { recordedForThisDevice && (localNow == null || it <= localNow) }

        val health = UsageCollectionHealth(
            state = usageCollectionState(
                enforcing = authority.localAllowed(),
                usageAccessGranted = usageGranted(context),
                serviceTimeTrusted = localNow != null,
                lastUsageSampleAt = lastUsageTime,
                localNow = localNow,
                collectionFailed = collectionFailed,
            ),
            reason = authority.localReason(),
            lastUsageSampleAt = lastUsageTime?.let { Instant.ofEpochMilli(it).toString() },
        )
        return JSONObject(protocolJson.encodeToString(health))
    }

    private fun publishCollectionFailure() {
        // Copies the published object through its JSON text and swaps in the copy, so a reader
        // holding the previous reference never sees it change partway through.
        publicState = JSONObject(publicState.toString())
            .put("usageCollection", collectionHealth(true))
            .put("screenInteractive", context.getSystemService(PowerManager::class.java).isInteractive)
    }

    private fun persist() {
        // Without an anchor the key is left as it was rather than cleared.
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
        // The key is removed rather than kept, so a stale allowance cannot be read back after a
        // restart.
        if (dayAllowance == null) state.remove("localDayAllowance")
        else state.put("localDayAllowance", protocolJson.encodeToString(dayAllowance))
        state.put("viewerDefaults", protocolJson.encodeToString(viewerDefaults))
            .put("viewerSession", protocolJson.encodeToString(viewer))
            .put("viewerReports", viewerReports)
            .put("deviceLedger", protocolJson.encodeToString(deviceLedger))
            .put("standbyRest", protocolJson.encodeToString(standbyRest))
            .put("ruleArrangement", arrangement?.let { protocolJson.encodeToString(it) }.orEmpty())
            .put("childQuota", childQuota?.let { protocolJson.encodeToString(it) }.orEmpty())
        // Saved only after every field is written, so the stored state is never partly updated.
        store.save(state)
    }
}
