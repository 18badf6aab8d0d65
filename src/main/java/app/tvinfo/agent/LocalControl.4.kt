package app.tvinfo.agent

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import app.tvinfo.core.BudgetLedger
import app.tvinfo.core.ControlLatch
import app.tvinfo.core.DeviceTimeSettings
import app.tvinfo.core.EndingContext
import app.tvinfo.core.EndingNotice
import app.tvinfo.core.ForegroundSamples
import app.tvinfo.core.LocalBudget
import app.tvinfo.core.LocalDayAllowance
import app.tvinfo.core.ManualLockState
import app.tvinfo.core.PlanLedger
import app.tvinfo.core.RuleArrangement
import app.tvinfo.core.ServerClock
import app.tvinfo.core.StandbyRest
import app.tvinfo.core.UsageTimeline
import app.tvinfo.core.ViewerSession
import app.tvinfo.core.ViewingRelief
import app.tvinfo.core.advance
import app.tvinfo.core.advancePlan
import app.tvinfo.core.afterChildQuotaChange
import app.tvinfo.core.afterRuleResume
import app.tvinfo.core.allowToday
import app.tvinfo.core.endingNotice
import app.tvinfo.core.enforced
import app.tvinfo.core.exhausted
import app.tvinfo.core.measuredSeconds
import app.tvinfo.core.observeUsage
import app.tvinfo.core.reconcilePeriod
import app.tvinfo.core.reconcileUsagePermission
import app.tvinfo.core.reconcileWindow
import app.tvinfo.core.retainedQuotaLock
import app.tvinfo.core.settleStandby
import app.tvinfo.core.shouldResumeRules
import app.tvinfo.core.staleApplicationLock
import app.tvinfo.core.viewingInstant
import app.tvinfo.core.weekStart
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

class LocalControl(private val context: Context, private val boot: String, private val player: PlayerControl, private val clock: ServerClock) {
    private val authority = ServiceAuthority(context)
    private val overlay = LockOverlay(context)
    private val ending = EndingOverlay(context)
    private var budget = LocalBudget()
    private var ledger = BudgetLedger()
    private var planLedger = PlanLedger()
    private var latch = ControlLatch()
    private var manual = ManualLockState()
    private var relief = ViewingRelief()
    private var dayAllowance: LocalDayAllowance? = null
    private var viewer = ViewerSession("")
    private var deviceLedger = BudgetLedger()
    private var arrangement: RuleArrangement? = null
    private var appliedRevision = 0L
    private var standbyRest = StandbyRest()
    private var last = SystemClock.elapsedRealtime()
    private var lastObservation = last
    @Volatile private var blocked = false
    private val pins = PinSecurity(context)
    private var state = NativeState(context).read()
    private val usageTimeline = UsageTimeline.from(state.optJSONObject("usageTimeline"))
    private val samples = ForegroundSamples(state)
    @Volatile private var timeSettings = DeviceTimeSettings.from(state.optJSONObject("timeSettings"))
    @Volatile private var publicState = JSONObject(mapOf("pinConfigured" to pins.configured(), "locked" to false, "latched" to false, "reason" to ""))
    @Volatile private var viewingOptions = LocalViewingOptions()
    private var viewerAnnounceUntil = 0L
    private var usageDeviceScope: String? = null

    // Periodic tick: settles standby and usage, advances rule, viewer, relief and manual-lock state,
    // then refreshes the lock overlay, the ending notice and the published state.
    private fun tick(screenInteractive: Boolean?) {
        val now = SystemClock.elapsedRealtime()
        val interactive = screenInteractive ?: context.getSystemService(PowerManager::class.java).isInteractive
        // Standby rest is settled against the evidence gathered up to the previous tick before
        // this tick's interactive state is recorded. Swapping the two lines would settle against
        // the current observation.
        ledger = settleStandby(ledger, standbyRest, boot, now, budget)
        standbyRest = standbyRest.observe(boot, now, interactive)
        // While local control is not allowed, both clocks are moved to now. That time is then
        // never counted as usage or elapsed time once control returns.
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
            if (reason !in setOf("TIME_UNTRUSTED", "ACTIVE", "LEGACY")) {
                if (manual.active) {
                    // Keeps the highest manual revision seen, so the stored fence never goes
                    // backwards when a manual lock is dropped.
                    state.put("serviceManualFence", maxOf(state.optLong("serviceManualFence"), manual.revision))
                    manual = ManualLockState()
                    needsSave = true
                }
                needsSave = discardRemoteAllowances() || needsSave
            }
            // The day allowance and override are cleared whatever the reason, so neither survives
            // a period without local control.
            if (dayAllowance != null || latch.overrideBoot.isNotEmpty()) { dayAllowance = null; latch = latch.copy(overrideBoot = "", overrideUntilElapsed = 0); needsSave = true }
            if (needsSave) persist()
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
        val wasBlocked = blocked
        // Time is counted in whole seconds, and `last` moves forward only by those seconds, so the
        // sub-second remainder carries into the next tick. For example, last=10_000 and now=12_700
        // give elapsed=2 and last=12_000, and the 700 ms is kept. A clock reading behind `last`
        // counts as zero, never a negative amount.
        val elapsed = ((now - last) / 1000L).coerceAtLeast(0L)
        last += elapsed * 1000L
        // After an offline reboot, no service time is used. Day, week and minute are then null for
        // the rest of the tick.
        val restoredOffline = authority.localReason() == "OFFLINE_REBOOT"
        val serviceTime = if (restoredOffline) null else authority.localTime()
        val restoredTime = if (restoredOffline) null else localRuleTime(now, serviceTime)
        // The device scope is read from a fresh NativeState rather than from the cached `state`.
        val restoredScope = NativeState(context).read().optJSONObject("credentials")?.optString("deviceId")
        val advertisedRevision = arrangement?.resumeRevision ?: 0L
        // A recorded resume revision counts only for the same device scope. Any other scope is
        // treated as revision 0.
        val recordedRevision = if (state.optString("ruleResumeScope") == restoredScope) state.optLong("ruleResumeRevision") else 0L
        if (restoredTime != null && !restoredScope.isNullOrEmpty() && shouldResumeRules(advertisedRevision, recordedRevision, restoredTime)) {
            val restoredZoned = timeSettings.at(restoredTime)
            val restorePlan = arrangement!!.effective(restoredTime)
            val restoreBudget = restorePlan.budget(restoredTime, timeSettings.timezone)
            val restorePolicy = scopedChildQuota(restoredScope)
            val restoreLedger = restorePolicy?.budget(restoreBudget, restoredZoned.toLocalDate().toString(), ledger.day, timeSettings.timezone) ?: restoreBudget
            val retainedZoned = retainedQuotaLock(latch, ledger, restoreLedger, planLedger, restoredZoned.dayOfWeek.value, restoredZoned.hour * 60 + restoredZoned.minute)
            if (retainedZoned) latch = latch.copy(locked = false, reason = "", day = "", week = "", window = null)
            planLedger = afterRuleResume(planLedger, ledger, restoreLedger)
            state.remove("rulesSuppressedUntil")
            state.remove("ruleSafeUntil")
            state.remove("ruleSafeCategory")
            // Recording scope and revision makes this resume block run once per advertised
            // revision on each device.
            state.put("ruleResumeScope", restoredScope).put("ruleResumeRevision", advertisedRevision)
            persist()
        }
        // Usage is flushed under the old scope before the viewer session is replaced for the new
        // device.
        if (!restoredScope.isNullOrEmpty() && viewer.deviceScope != restoredScope) {
            flushUsageBoundary(usageDeviceScope)
            viewer = ViewerSession(restoredScope)
            state.remove("viewerLatestReport")
        }
        if (restoredOffline) discardRemoteAllowances()
        else {
        if (viewer.adult && viewer.bootId != boot) {
            viewer = viewer.advance(boot, now, null, true, manual.active)
            queueViewerReport()
        }
        applyArrangementViewer(restoredScope, now, restoredTime)
        }
        if (!restoredOffline) resumeDefaultViewer(restoredScope, now)
        val beforeRelief = relief.phase
        relief = relief.advance(boot, now, restoredTime)
        // Reports are queued only when the phase changes, not on every tick.
        if (beforeRelief != relief.phase) queueReliefReport()
        // Relief time counts only when it belongs to the current device scope. Otherwise it is
        // zero.
        val remainingRelief = if (restoredScope == relief.deviceScope) relief.remaining(boot, now, restoredTime) else 0L
        val beforeManual = manual.phase
        manual = manual.advance(authority.boot, now, restoredTime)
        if (beforeManual != manual.phase) queueManualReport()
        val zoned = restoredTime?.let(timeSettings::at)
        val day = zoned?.toLocalDate()?.toString()
        val week = zoned?.toLocalDate()?.let(::weekStart)?.toString()
        val minuteOfDay = zoned?.let { it.hour * 60 + it.minute }
        val childQuota = scopedChildQuota(restoredScope)
        val todayBudget = childQuota?.budget(budget, day, ledger.day, timeSettings.timezone) ?: budget
        // Period reconciliation runs before window reconciliation, so the window check sees the
        // latch after any day or week rollover.
        latch = reconcileWindow(reconcilePeriod(latch, ledger, planLedger, day, week), todayBudget.plan, day, minuteOfDay)
        val foreground = player.foreground()
        OverlayAccess.observeForeground(foreground)
        val firstLauncher = context.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)?.activityInfo?.packageName
        // A missing stored flag defaults to the current state, so the first tick is never treated
        // as a wake.
        val woke = !state.optBoolean("screenWasInteractive", interactive) && interactive
        val observedSeconds = measuredSeconds(elapsed, now - lastObservation, woke)
        lastObservation = now
        state.put("screenWasInteractive", interactive)
        val granted = usageGranted(context)
        // The agent's own app, the home launcher and the listed system UI and settings packages
        // are not counted as viewing.
        val ignoredForeground = foreground != null && foreground in setOf(context.packageName, firstLauncher, "com.android.systemui", "com.android.tv.settings", "com.android.settings")
        // Playback is probed only when usage access is granted, the screen is on and the
        // foreground is not ignored. Otherwise it is null.
        val independentPlayback = if (granted && interactive && !ignoredForeground) player.observedPlaying(foreground) else null
        val decision = observeUsage(granted, interactive, ignoredForeground, foreground != null, blocked, independentPlayback)
        val usageSample = decision.managed
        // When the device scope changes, pending usage is flushed under the previous scope first.
        if (restoredScope != usageDeviceScope) {
            flushUsageBoundary(usageDeviceScope)
            usageDeviceScope = restoredScope
        }
        val projectedBase = if (restoredOffline) null else (restoredTime ?: viewerNow(now))
        if (projectedBase != null && usageTimeline.anchor == null) {
            // The timeline is anchored once, at `last` rather than `now`. For example,
            // projectedBase=1_000_000 with now-last=700 anchors `last` at 999_300, so later
            // projections of `last` line up with wall time.
            usageTimeline.synchronize(last, projectedBase - (now - last))
        }
        val currentBoot = if (projectedBase != null) usageTimeline.project(last) else null
        val anchor = usageTimeline.anchor
        // With no device scope, pending samples are drained. With observed seconds, one sample is
        // recorded. With no observation and more than one second elapsed, a gap is recorded.
        // Otherwise nothing is written.
        val restoredSamples = if (restoredScope.isNullOrEmpty()) samples.drain() else if (observedSeconds > 0) samples.sample(last, currentBoot, usageSample, foreground, decision.known, viewer.category, viewer.source, viewer.sessionId, viewer.epoch, observedSeconds, anchor?.continuityId ?: "", anchor?.epoch ?: 0L, decision.observation) else if (elapsed > 1) samples.gap(last, currentBoot, elapsed) else emptyList()
        writeUsage(restoredSamples, restoredScope)
        if (observedSeconds > 0 && granted && !restoredScope.isNullOrEmpty() && currentBoot != null && restoredTime != null) state.put("lastUsageSampleAt", restoredTime).put("lastUsageSampleDevice", restoredScope)
        deviceLedger = advance(deviceLedger, observedSeconds, usageSample, day, week, LocalBudget())
        // ISO dates ("yyyy-MM-dd") compare in calendar order as strings. An empty stored day sorts
        // first, so the counter resets on the first trusted day.
        if (day != null && state.optString("adultDay") < day) state.put("adultDay", day).put("adultDailySeconds", 0)
        if (viewer.adult && usageSample) state.put("adultDailySeconds", state.optLong("adultDailySeconds") + observedSeconds)
        val continuousUsage = viewer.childWatching(usageSample)
        val childLimited = todayBudget.hasDailyLimit || todayBudget.weeklySeconds > 0 || todayBudget.continuousSeconds > 0 || (todayBudget.plan?.active() == true) || planLedger.blockedApps.isNotEmpty()
        latch = reconcileUsagePermission(latch, childLimited, granted)
        val actuallyPlaying = interactive && !ignoredForeground && player.observedPlaying() != false
        // Sampled usage that is not a child watching clears accumulated rest.
        if (usageSample && !continuousUsage) ledger = ledger.copy(rest = 0L)
        // When a non-child viewer is actually playing, nothing is charged to the child ledger.
        val limitedUsage = if (!continuousUsage && actuallyPlaying) 0L else observedSeconds
        ledger = advance(ledger, limitedUsage, continuousUsage, day, week, todayBudget)
        latch = viewer.afterChildRest(latch, ledger, todayBudget)
        // A child quota change is applied once per device scope and quota revision.
        if (childQuota?.isCurrent(day, ledger.day, timeSettings.timezone) == true && restoredScope != null && (state.optString("childQuotaHandledScope") != restoredScope || childQuota.revision > state.optLong("childQuotaHandledRevision"))) {
            latch = afterChildQuotaChange(latch, ledger, todayBudget)
            state.put("childQuotaHandledScope", restoredScope).put("childQuotaHandledRevision", childQuota.revision)
        }
        val maximum = exhausted(ledger, todayBudget)
        // The first exhausted reason is kept while locked. Day and week fall back to the ledger's
        // own values when no trusted time exists.
        if (maximum != null && !latch.locked) latch = latch.copy(locked = true, reason = maximum, day = day ?: ledger.day, week = week ?: ledger.week)
        val planTransition = advancePlan(planLedger, observedSeconds, continuousUsage, foreground, day, zoned?.dayOfWeek?.value, minuteOfDay, restoredTime, boot, now, todayBudget.plan, ledger.continuous, todayBudget.continuousSeconds, ledger.rest, earlyChildActive(restoredScope, restoredTime))
        planLedger = planTransition.ledger
        // A finished rest resets continuous use and sets rest to the plan's value, or 300 seconds
        // when no plan gives one.
        if (planTransition.restFinished) ledger = ledger.copy(continuous = 0L, rest = todayBudget.plan?.restSeconds ?: 300L)
        if (planTransition.hardWindowExhausted && !latch.locked) latch = latch.copy(locked = true, reason = "WINDOW_BUDGET_EXHAUSTED", day = day ?: planLedger.day, week = week ?: ledger.week, window = planTransition.window)
        // Elapsed-realtime deadlines mean nothing after a reboot, so an override is valid only on
        // the boot that set it.
        val overrideValid = latch.overrideBoot == authority.boot && now < latch.overrideUntilElapsed
        if (!restoredOffline) {
            val beforeTransition = viewer.appointment
            val next = viewer.advance(boot, now, viewerNow(now), interactive, manual.active, viewerStartNow(now))
            // On a viewer epoch change, usage is flushed before switching, so samples stay with
            // the viewer who produced them.
            if (next.epoch != viewer.epoch) {
                if (arrangement != null && viewer.adult) suppressAdultSegment(restoredTime)
                flushUsageBoundary(restoredScope)
                viewer = next
                // Moving from an appointment to an adult viewer clears child allowances and shows
                // the adult notice for 8 seconds.
                if (next.adult && beforeTransition != null) { clearChildAllowances(); viewerAnnounceUntil = now + 8_000 }
                queueViewerReport()
            } else {
                viewer = next
                // An appointment that disappears without an epoch change is reported as rejected
                // with its command id and revision.
                beforeTransition?.let { if (viewer.appointment == null) queueViewerReport("REJECTED", viewer.appointmentFailure, it.command.commandId, it.command.revision) }
            }
            resumeDefaultViewer(restoredScope, now)
        }
        val adultMediaAllowed = !restoredOffline && viewer.adult && viewer.remaining(boot, now) > 0
        val remoteAllowanceActive = dayAllowance?.active(serviceTime, authority.boot, serviceTime?.elapsed ?: now, timeSettings.timezone, pins.passwordRevision()) == true
        // An inactive remote day allowance is dropped, so it cannot become active again later.
        if (!remoteAllowanceActive) dayAllowance = null
        val allowedUnlockDuration = serviceTime?.let { allowToday(it, authority.boot, timeSettings.timezone, 0L) }
        viewingOptions = LocalViewingOptions(allowedUnlockDuration != null && pins.configured(), remoteAllowanceActive, remoteAllowanceActive || overrideValid, restoredOffline)
        val offlineOverrideActive = restoredOffline && overrideValid
        // `&&` binds tighter than `||`. A manual lock always blocks here. Otherwise blocking needs
        // no adult media and no relief time, plus either an enforced latch or a plan reason
        // without a valid override.
        val offlineLocked = manual.active || !adultMediaAllowed && remainingRelief <= 0 && (enforced(latch, authority.boot, now) || !overrideValid && planTransition.reason.isNotEmpty())
        // An active remote allowance or an offline override clears the block, even a manual one.
        blocked = if (remoteAllowanceActive || offlineOverrideActive) false else offlineLocked
        // Usage is flushed on every change of blocked state, so a sample never spans both states.
        if (blocked != wasBlocked) flushUsageBoundary(restoredScope)
        val why = when { !blocked -> ""; manual.active -> "MANUAL_LOCK"; enforced(latch, authority.boot, now) -> latch.reason; else -> planTransition.reason }
        // State is persisted before the player is asked to pause.
        persist()
        if (blocked && !wasBlocked) AgentRuntime.quotaLocked()
        val pauseState = if (blocked) {
                val paused = player.enforcePause()
                if (paused) "PAUSE_CONFIRMED" else "PAUSE_UNCONFIRMED_OR_UNSUPPORTED"
            } else "NOT_REQUIRED"
            if (blocked) {
                val hasRetainedLock = why != "MANUAL_LOCK" && (retainedQuotaLock(latch, ledger, todayBudget, planLedger, zoned?.dayOfWeek?.value, minuteOfDay) || staleApplicationLock(planLedger, todayBudget, foreground))
                // The next window time is shown only when no retained lock applies. It is also
                // withheld if a replacement arrangement is still in the future and the window
                // starts at or after it.
                val nextWindowAccessible = if (!hasRetainedLock && why in setOf("OUTSIDE_ALLOWED_WINDOW", "WINDOW_BUDGET_EXHAUSTED") && zoned != null) { val replacement = arrangement?.expiresAt?.let(::viewingInstant); val nextZoned = todayBudget.plan?.nextWindowToday(zoned); nextZoned?.takeUnless { replacement != null && replacement.isAfter(zoned.toInstant()) && !it.toInstant().isBefore(replacement) }?.format(DateTimeFormatter.ofPattern("HH:mm")) } else null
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
                // Daily locks reset at the next midnight, and weekly locks at the start of the
                // following week, in the device time zone.
                val resetAt = when (why) { "DAILY_BUDGET_EXHAUSTED" -> zoned?.toLocalDate()?.plusDays(1); "WEEKLY_BUDGET_EXHAUSTED" -> zoned?.toLocalDate()?.let(::weekStart)?.plusWeeks(1); else -> null }
                val resetLine = resetAt?.let {
                    val start = it.atStartOfDay(ZoneId.of(timeSettings.timezone))
                    tvText("恢复时间：{0} · {1}", start.format(DateTimeFormatter.ofPattern("MM-dd HH:mm")), tvTimezoneLabel(timeSettings.timezone, start.toInstant()))
                }.orEmpty()
                val parentLine = if (manual.active && latch.locked) tvText("手动锁定结束后，仍需满足儿童观看约定。") else ""
                val rebootLine = if (restoredOffline) tvText("重启后原限制继续生效，联网后核验会员。") else ""
                // `(ms + 999) / 1000` rounds up, so 1 ms left shows as 1 second rather than 0.
                val offlineManual = if (restoredOffline && manual.active) tvText("手动锁剩余 {0}。家长可凭密码临时放行。", tvDuration((manual.remainingMs + 999) / 1000)) else explanation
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
            // Remaining override time is rounded up to seconds and is zero for an override from
            // another boot.
            val overrideRemaining = if (latch.overrideBoot == authority.boot) ((latch.overrideUntilElapsed - now + 999) / 1000).coerceAtLeast(0L) else 0L
            // The ending notice is skipped while the screen is off, while the agent itself is in
            // front, and during adult media or a remote allowance.
            var notice: EndingNotice? = if (interactive && foreground != context.packageName && !adultMediaAllowed && !remoteAllowanceActive) {
                val manualRemaining = if (manual.active && !offlineOverrideActive) (manual.remainingMs + 999) / 1000 else 0L
                val restRemaining = if (why == "CONTINUOUS_REST") planTransition.restRemaining else 0L
                endingNotice(todayBudget, ledger, planLedger, foreground, EndingContext(usageSample, blocked, zoned, manualRemaining, remainingRelief, relief.mode, overrideRemaining, restRemaining))
            } else null
            val adultRemaining = viewer.remaining(boot, now)
            // For adult viewers, the last minute shows an end warning. Within the 8-second window
            // after a switch, an active notice shows instead.
            if (interactive && foreground != context.packageName && adultMediaAllowed && adultRemaining in 1L..60L) notice = EndingNotice("ADULT_END", adultRemaining)
            else if (interactive && foreground != context.packageName && adultMediaAllowed && now < viewerAnnounceUntil) notice = EndingNotice("ADULT_ACTIVE", adultRemaining, tvText("至 {0}", timeSettings.at(viewer.expiresAt).format(DateTimeFormatter.ofPattern("HH:mm"))))
            ending.update(notice)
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
        if (earlyChildActive(restoredScope, restoredTime) && !blocked) publicState.put("earlyChildUntil", arrangement?.earlyChild?.endsAt)
        publicState.put("usageCollection", collectionHealth())
        publicState.put("activePlanId", arrangement?.effective(restoredTime)?.id ?: "")
            .put("activePlanName", arrangement?.effective(restoredTime)?.name ?: "")
            .put("continuousUsedSeconds", ledger.continuous)
            .put("restAccumulatedSeconds", ledger.rest)
            .put("continuousMode", if (todayBudget.continuousSeconds == 0L) "OFF" else todayBudget.plan?.continuousMode ?: "HARD_LIMIT")
            .put("restEvidenceBoot", standbyRest.boot).put("restEvidenceElapsed", standbyRest.sinceElapsed)

    }

}
