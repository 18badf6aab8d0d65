package app.tvinfo.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.tvinfo.core.ChildQuotaPolicy
import app.tvinfo.core.ControlLatch
import app.tvinfo.core.DeviceTimeSettings
import app.tvinfo.core.LocalBudget
import app.tvinfo.core.LocalDayAllowance
import app.tvinfo.core.ManualLockState
import app.tvinfo.core.RuleArrangement
import app.tvinfo.core.RuleSettings
import app.tvinfo.core.ViewingPlan
import app.tvinfo.core.allowTemporarily
import app.tvinfo.core.allowToday
import app.tvinfo.core.protocolJson
import java.util.concurrent.ScheduledExecutorService
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONArray
import org.json.JSONObject

class LocalControl private constructor(private val context: Context) {

    private val worker: ScheduledExecutorService
    private val store: NativeState
    private val authority: ServiceAuthority
    private val overlay: LockOverlay
    private val pins: PinSecurity
    private var state: JSONObject
    @Volatile private var timeSettings: DeviceTimeSettings
    private var budget: LocalBudget
    private var latch: ControlLatch
    private var manual: ManualLockState
    private var dayAllowance: LocalDayAllowance?
    private var arrangement: RuleArrangement?
    private var childQuota: ChildQuotaPolicy?
    private var appliedRevision: Long
    @Volatile private var blocked: Boolean = false
    @Volatile private var publicState: JSONObject

    val isBlocked: Boolean get() = blocked
    internal fun debugWindowStatus(): JSONObject = overlay.debugWindowStatus()
    /**
     * The string round trip hands callers a copy, so they cannot mutate the shared state.
     */
    fun status(): JSONObject = JSONObject(publicState.toString())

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
        // Without an effective arrangement, the preview falls back to the stored budget's limits.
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

    fun securitySurfaceChanged() {
        worker.execute { runCatching { tick() } }
    }

    fun endTemporaryAllowance(onResult: (Boolean) -> Unit = {}) = changeLocalViewing(onResult) {
        dayAllowance = null
        // Both the day allowance and the temporary latch are cleared, so viewing returns to the
        // normal rules.
        latch = latch.copy(reason = "", allowedUntilElapsed = 0L)
    }

    fun unlockToday(onResult: (Boolean) -> Unit) = changeLocalViewing(onResult) {
        val time = authority.localTime() ?: error("TIME_UNTRUSTED")
        dayAllowance = allowToday(time, authority.boot, timeSettings.timezone, pins.passwordRevision()) ?: error("TIME_UNTRUSTED")
        latch = latch.copy(reason = "", allowedUntilElapsed = 0L)
    }
    fun unlockForVerifiedAdmin(onResult: (Boolean) -> Unit = {}) = changeLocalViewing(onResult) {
        val offlineReboot = authority.localReason() == "OFFLINE_REBOOT"
        // A manual lock is released only when no day allowance exists. After an offline reboot a
        // temporary allowance is granted instead.
        if (manual.active && !offlineReboot) {
            if (dayAllowance == null) {
                manual = manual.releaseWithPin(true)
                queueManualReport()
            }
        } else if (dayAllowance == null) {
            latch = allowTemporarily(latch, true, authority.boot, SystemClock.elapsedRealtime(), 10)
            state.put("lastLocalUnlockAtElapsed", SystemClock.elapsedRealtime()).put("localUnlockCount", state.optLong("localUnlockCount") + 1)
        }
    }

    private fun changeLocalViewing(onResult: (Boolean) -> Unit, change: () -> Unit) {
        // The session generation is captured before queuing, so a change queued under one admin
        // session is refused if the session ended or was renewed before the worker runs it.
        val generation = AdminSession.generation
        worker.execute {
            val complete = runCatching {
                check(AdminSession.valid() && AdminSession.generation == generation && pins.configured())
                check(authority.localAllowed())
                change()
                persist()
                tick()
            }.isSuccess
            // onResult always runs on the main thread, with false for any failure: no valid
            // session, local unlock not allowed, untrusted time or a persist error.
            Handler(Looper.getMainLooper()).post { onResult(complete) }
        }
    }

    fun applyRemote(
        revision: Long,
        dailySeconds: Long,
        weeklySeconds: Long,
        continuousSeconds: Long,
        plan: ViewingPlan?,
        rules: RuleArrangement?,
        quota: ChildQuotaPolicy?,
    ) {
        // These checks run on the caller's thread, so bad input throws there and is never queued.
        // A quota may not be newer than the revision carrying it.
        require(quota == null || quota.valid() && quota.revision <= revision)
        require(rules == null || rules.valid())
        // Daily is capped at one day (86,400 s) and weekly at seven (604,800 s); continuous is 0
        // for off, otherwise 60 s to 4 h.
        require(revision > 0 && dailySeconds in 0..86_400 && weeklySeconds in 0..604_800 &&
            (continuousSeconds == 0L || continuousSeconds in 60..14_400))
        require(plan == null || plan.valid())
        worker.execute {
            // Equal or older revisions are dropped, so replays and reordered pushes cannot roll
            // rules back; nothing applies until a PIN is configured.
            if (revision <= appliedRevision || !PinSecurity(context).configured()) return@execute
            val ownerId = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId")
                ?: return@execute
            arrangement = rules
            this.childQuota = quota
            // The scope ties stored rules to this device id; rulePreview reports unavailable when
            // they differ.
            state.put("ruleArrangementScope", ownerId)
            // Without a plan the rest period defaults to 300 s.
            budget = LocalBudget(dailySeconds, weeklySeconds, continuousSeconds, plan?.restSeconds ?: 300, plan)
            appliedRevision = revision
            state.put("appliedRevision", revision)
            persist(); tick()
        }
    }

    fun resetRemoteRevisionForRepair() {
        check(AdminSession.valid()) { "LOCAL_PIN_REQUIRED" }
        worker.execute {
            // Zero lets the next remote push of any positive revision apply again.
            appliedRevision = 0L
            state.put("appliedRevision", 0)
            persist()
        }
    }

    companion object {
        @Volatile private var instance: LocalControl? = null

        fun get(context: Context): LocalControl =
            instance ?: synchronized(this) {
                // The application context is kept so the singleton does not hold an Activity.
                instance ?: LocalControl(context.applicationContext).also { instance = it }
            }
    }
}
