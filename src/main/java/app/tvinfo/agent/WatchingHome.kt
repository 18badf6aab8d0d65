/*
 * Builds the TV watching home screen in Compose and keeps it current. WatchingHome holds the
 * screen's state: it polls the local control and service authority about once a second, decides
 * when an update startup notice or the quick update flow appears, and records which focus key to
 * return to when those overlays close. It hands plain values and callbacks to
 * TvWatchingHomeContent, which maps focus keys to FocusRequesters, restores focus one frame after
 * changes, and passes everything to the page frame. The two-column content, the state view and the
 * summary all read the same status JSON keys, and they derive the shown quota from the remaining
 * daily and weekly budgets.
 */
package app.tvinfo.agent

import android.app.Activity
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import app.tvinfo.core.TVUpdateCandidate
import app.tvinfo.core.serverConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * openUpdate is a one-shot request: after it is handled, onUpdateConsumed lets the caller reset
 * it. Back presses on this screen go to onClose.
 */
@Composable
fun WatchingHome(activity: Activity, onViewer: () -> Unit, onManage: () -> Unit, onConnect: () -> Unit, onClose: () -> Unit, openUpdate: Boolean = false, onUpdateConsumed: () -> Unit = {}) {
    // control and authority are obtained once per composition. The status snapshot is refreshed by
    // the polling effect below, not by recomposition.
    val control = remember { LocalControl.get(activity) }
    var status by remember { mutableStateOf(control.status()) }
    var preview by remember { mutableStateOf<JSONObject?>(null) }
    val authority = remember { ServiceAuthority.get(activity) }
    var todayUnlocked by remember { mutableStateOf(control.viewingOptions.todayUnlocked) }
    var serviceEnabled by remember { mutableStateOf(authority.localAllowed()) }
    var serviceStatus by remember { mutableStateOf(ServiceAuthority.get(activity).status()) }
    // showRules, lastFocus, usedHome and showUpdate use rememberSaveable, so they survive activity
    // recreation. The plain remember values, such as startupNotice and the focus-return keys,
    // start over.
    var showRules by rememberSaveable { mutableStateOf(false) }
    // Holds the key of the most recently focused target, which is one of the keys in
    // TvWatchingHomeContent's targets map.
    var lastFocus by rememberSaveable { mutableStateOf("primary") }
    val saveableStateHolder = rememberSaveableStateHolder()
    val updates = remember { TVUpdates.get(activity) }
    // Read from updates.ui on every recomposition, so the effects keyed on its versionCode or id
    // re-run when the candidate changes.
    val candidate = updates.ui.candidate
    // Marks when this composition began. A startup notice is only claimed within 4 000 ms of it:
    // an elapsed 3 500 ms passes, while 4 001 ms does not.
    val startupEnteredAt = remember { SystemClock.elapsedRealtime() }
    // Set once the user opens the update flow or a startup notice is shown. From then on it blocks
    // any further startup notice.
    var usedHome by rememberSaveable { mutableStateOf(false) }
    var startupNotice by remember { mutableStateOf<TVUpdateCandidate?>(null) }
    var openUpdateCandidate by remember { mutableStateOf<TVUpdateCandidate?>(null) }
    var showUpdate by rememberSaveable { mutableStateOf(false) }
    var openUpdateDirect by remember { mutableStateOf(false) }
    var updateReturnFocus by remember { mutableStateOf<String?>(null) }
    // Focus to return to when the update flow closes.
    var updateOriginFocus by remember { mutableStateOf<String?>(null) }
    val ui = AgentRuntime.ui
    // openUpdateDirect is true only when a candidate is given and the update phase is AVAILABLE or
    // FAILED. For example, a candidate in any other phase, or a null target, gives false.
    fun openUpdateFlow(target: TVUpdateCandidate?, origin: String?) {
        // A pending startup notice is dropped before the update flow opens.
        startupNotice = null
        openUpdateCandidate = target
        openUpdateDirect = target != null && updates.ui.phase in setOf("AVAILABLE", "FAILED")
        updateOriginFocus = origin
        showUpdate = true
    }
    // Runs whenever openUpdate changes. When it is true, it opens the flow for the current
    // candidate from lastFocus and marks the home as used, which rules out a later startup notice.
    // It then reports the request as consumed.
    LaunchedEffect(openUpdate) {
        if (openUpdate) {
            usedHome = true
            openUpdateFlow(candidate, lastFocus)
            onUpdateConsumed()
        }
    }
    // Keyed on versionCode, so a newer version re-runs it, and a null candidate ends it at once.
    // The flags are checked once before waiting a frame and again after it, because they may
    // change during that frame.
    LaunchedEffect(candidate?.versionCode) {
        val found = candidate ?: return@LaunchedEffect
        if (showUpdate || openUpdate || usedHome || showRules || status.optBoolean("locked")) return@LaunchedEffect
        // Decide only after the current frame has been composed.
        withFrameNanos {}
        // The notice is only claimed shortly after entering the home and
        // while the window has focus.
        if (!usedHome && !showUpdate && !showRules && !control.status().optBoolean("locked")
            && activity.hasWindowFocus()) {
            val viewingElapsedAt = SystemClock.elapsedRealtime()
            // Because of && short-circuiting, claimStartupNotice is only called after the time
            // check passes. Its result alone decides whether this candidate's notice shows.
            if (viewingElapsedAt - startupEnteredAt <= 4_000L && updates.claimStartupNotice(found)) {
                usedHome = true
                startupNotice = found
            }
        }
    }
    // && binds tighter than ||, so a locked status clears the notice even when none is visible.
    // updateReturnFocus is only set when a notice was actually showing. A visible notice is also
    // dropped when the candidate is no longer the same artifact.
    LaunchedEffect(candidate?.id, status.optBoolean("locked")) {
        val visible = startupNotice
        if (visible != null && !visible.sameArtifact(candidate) || status.optBoolean("locked")) {
            if (startupNotice != null) updateReturnFocus = lastFocus
            startupNotice = null
        }
    }
    // Keyed on Unit, so it starts once and loops until the composable leaves the composition.
    // Leaving cancels the coroutine at delay or withContext.
    LaunchedEffect(Unit) {
        status = control.status()
        while (true) {
            // The rule preview is read off the main thread. status is refreshed after the delay, so
            // the two can differ by up to one tick.
            preview = withContext(Dispatchers.IO) {
                watchingHomeRulePreview(control)
            }
            // These three values are refreshed on the calling dispatcher after the IO read
            // returns, once per loop.
            todayUnlocked = control.viewingOptions.todayUnlocked
            serviceEnabled = authority.localAllowed()
            serviceStatus = authority.status()
            delay(1_000)
            status = control.status()
        }
    }
    // While the rules screen is open, the whole home is replaced. The early return also skips the
    // BackHandler and both update overlays, and RulePlansScreen's callback closes it.
    if (showRules) {
        RulePlansScreen(activity) { showRules = false }
        return
    }
    // Only composed when the rules screen is closed, so this handler does not receive back presses
    // while RulePlansScreen is showing.
    BackHandler { onClose() }
    // Built on every recomposition from AgentRuntime.ui and the elapsed time read at that moment,
    // so the label and hint reflect the last recomposition.
    val connection = serverConnection(
        ui.active,
        ui.paired,
        ui.needsReconnect,
        ui.serverReachable,
        ui.lastServerContactElapsedMs,
        SystemClock.elapsedRealtime(),
        ui.offlineAfterSeconds,
    )
    // Saveable state inside the content, such as its scroll states, is kept under the key "home".
    saveableStateHolder.SaveableStateProvider("home") {
        TvWatchingHomeContent(
            status,
            control.defaultViewerCategory(),
            serviceEnabled,
            serviceStatus,
            control.deviceTimezone(),
            ui.television,
            tvConnectionStateLabel(connection),
            tvOverviewConnectionHint(connection),
            todayUnlocked,
            onViewer,
            onManage,
            onConnect,
            onClose,
            preview,
            lastFocus,
            { lastFocus = it },
            { showRules = true },
            restoreFocus = updateReturnFocus,
            onFocusRestored = { updateReturnFocus = null },
            updateOffer = candidate?.let { found ->
                @Composable { modifier: Modifier ->
                    TVUpdateOffer(activity = activity, modifier = modifier, onDetails = {
                        usedHome = true
                        openUpdateFlow(found, lastFocus)
                    })
                }
            },
        )
    }
    // Drawn after the content, so it sits above it. Dismissing clears the notice and returns focus
    // to lastFocus. Confirming opens the flow, and openUpdateFlow clears the notice itself.
    val notice = startupNotice
    if (notice != null) {
        TVUpdateStartupNotice(notice, {
            startupNotice = null
            updateReturnFocus = lastFocus
        }) {
            openUpdateFlow(notice, lastFocus)
        }
    }
    // On close, focus goes back to the origin recorded when the flow opened, or to lastFocus if
    // none was recorded.
    if (showUpdate) {
        TVUpdateQuickFlow(activity, openUpdateCandidate, openUpdateDirect) {
            showUpdate = false
            openUpdateCandidate = null
            updateReturnFocus = updateOriginFocus ?: lastFocus
        }
    }
}

/**
 * Apart from focus, scroll positions and the explanation toggle, it keeps no state. initialFocus
 * is applied once after the first frame, and restoreFocus is applied each time it changes.
 */
@Composable
internal fun TvWatchingHomeContent(status: JSONObject, defaultCategory: String, serviceEnabled: Boolean, serviceStatus: JSONObject, timezone: String, television: String, connectionLabel: String, connectionHint: String, todayUnlocked: Boolean, onViewer: () -> Unit, onManage: () -> Unit, onConnect: () -> Unit, onClose: () -> Unit, preview: JSONObject? = null, initialFocus: String = "primary", onFocus: (String) -> Unit = {}, onPlans: () -> Unit = {}, serverOverrideReceived: Boolean = false, modifier: Modifier = Modifier, restoreFocus: String? = null, onFocusRestored: () -> Unit = {}, updateOffer: (@Composable (Modifier) -> Unit)? = null) {
    // Eight fixed keys. tvWatchingHomeContentTarget throws for any other key, while restore falls
    // back to "primary".
    val targets = remember { listOf("primary", "viewer", "manage", "usage", "plan", "connection", "state", "update").associateWith { FocusRequester() } }
    val usageScroll = rememberScrollState()
    val summaryScroll = rememberScrollState()
    val timelineScroll = rememberScrollState()
    val explainUsage = remember { mutableStateOf(false) }
    val layout = tvWindowLayout()
    val compact = layout.compact
    // The offline-after-reboot notice replaces the enabled-service hint.
    val offlineOverage = serviceStatus.optString("notice") == "OFFLINE_REBOOT"
    // OFFLINE_REBOOT suppresses the membership notice path; the refusals (NO_SEAT, EXPIRED...) show
    // while the service is not allowed.
    val showServiceNotice = !offlineOverage
    // Because OFFLINE_REBOOT is in this list but also clears showServiceNotice, the flag passed on
    // is set by the "|| offlineOverage" term. For example, "TRIAL" gives true, "OFFLINE_REBOOT"
    // gives true, and a missing notice (empty string) gives false.
    val membershipNotice = serviceStatus.optString("notice") in listOf(
        "TRIAL", "TRIAL_ENDING_SOON", "GIFT", "GIFT_ENDING_SOON", "EXPIRED",
        "NO_SEAT", "VERIFY", "OFFLINE_REBOOT", "RESUME_REQUIRED", "UNAVAILABLE",
    )

    // A missing key yields null from the safe call, which also counts as not true and falls back
    // to "primary".
    fun restore(target: String) {
        // Falls back to the primary action when the target cannot take focus.
        if (targets[target]?.tryTvFocus() != true) targets.getValue("primary").tryTvFocus()
    }

    LaunchedEffect(Unit) {
        // Wait one frame so the focus targets are attached.
        withFrameNanos {}
        restore(initialFocus)
    }
    // Re-runs when restoreFocus changes or when the update offer appears or disappears.
    LaunchedEffect(restoreFocus, updateOffer != null) {
        // Without an update offer, a focus kept on the update row moves
        // back to the primary action.
        if (restoreFocus != null) {
            withFrameNanos {}
            restore(restoreFocus)
            onFocusRestored()
        } else if (updateOffer == null && initialFocus == "update") {
            withFrameNanos {}
            restore("primary")
        }
    }
    // The frame's arguments are positional. The hero top is fixed at 0, the read focus and height
    // states are fresh here, and needsConnection is true when the runtime is unpaired or needs a
    // reconnect. An empty JSONObject stands in until the first rule preview arrives.
    TvBackScope {
        // The page frame: header, the two-column area, the update offer and the footer with 家长管理.
        WatchingHomePageFrame(
            modifier, layout, compact, television, onClose, updateOffer, targets, true, usageScroll, onFocus, timelineScroll,
            0, remember { mutableStateOf(false) }, remember { mutableIntStateOf(0) }, status, defaultCategory, serviceEnabled, todayUnlocked,
            offlineOverage, showServiceNotice && membershipNotice || offlineOverage, serviceStatus, timezone,
            AgentRuntime.ui.let { !it.paired || it.needsReconnect }, onConnect, onViewer, preview ?: JSONObject(), onPlans,
            connectionLabel, connectionHint, explainUsage, summaryScroll, onManage, serverOverrideReceived,
        ).invoke()
    }
    // Closing the explanation returns focus to the usage summary button that opened it.
    if (explainUsage.value) TvSummaryExplanation({ explainUsage.value = false; targets.getValue("usage").requestFocus() })
}

/**
 * The watching home's two columns inside its page frame (WatchingHomePageFrame): the viewer's
 * state and the viewer switch, then the summary, plan, connection and service notice. The frame
 * holds back, the update offer and 家长管理.
 */
@Composable
internal fun WatchingHomeTwoColumnContent(
    scroll: ScrollState, targets: Map<String, FocusRequester>, onFocusChange: (String) -> Unit, heroScroll: ScrollState, heroTop: Int,
    readFocused: MutableState<Boolean>, readHeight: MutableIntState, status: JSONObject, defaultCategory: String, serviceEnabled: Boolean,
    todayUnlocked: Boolean, offlineProtection: Boolean, hasNotice: Boolean, serviceStatus: JSONObject, timezone: String, showViewer: Boolean,
    needsConnection: Boolean, updateOffer: (@Composable (Modifier) -> Unit)?, onConnect: () -> Unit, onClose: () -> Unit, onViewer: () -> Unit,
    rulePreview: JSONObject, onRules: () -> Unit, connectionLabel: String, television: String, connectionHint: String,
    explain: MutableState<Boolean>, summaryScroll: ScrollState, serverOverrideReceived: Boolean = false,
) {
    // Both values are updated on each size change of the right column. They feed the trailing
    // spacer check at the bottom of the column.
    var summaryHeight by remember { mutableIntStateOf(0) }
    var summaryOverflow by remember { mutableStateOf(false) }
    // 20 dp in pixels at the current density; for example, 40 px at a density of 2.0.
    val edgePx = with(LocalDensity.current) { 20.dp.roundToPx() }
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(if (tvWindowLayout().compact) 16.dp else 32.dp),
    ) {
        Column(
            Modifier.weight(1f).verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(television, fontSize = TvType.section, fontWeight = FontWeight.SemiBold, lineHeight = TvType.sectionLine)
            Text(timezone, fontSize = TvType.caption, color = tvCardMuted(), lineHeight = TvType.captionLine)
            // The state button and the viewer button both call onViewer. They differ only in their
            // focus keys.
            Button(onClick = onViewer, modifier = tvWatchingHomeContentTarget(targets, onFocusChange, "primary")) {
                Column {
                    HomeWatchingState(status, defaultCategory, serviceEnabled, todayUnlocked, serverOverrideReceived)
                }
            }
            Button(onClick = onViewer, modifier = tvWatchingHomeContentTarget(targets, onFocusChange, "viewer")) { Text(tvText("切换观看者")) }
        }
        Column(
            Modifier
                .weight(1f)
                .onSizeChanged {
                    summaryHeight = it.height
                    summaryOverflow = summaryScroll.maxValue > edgePx
                }
                .verticalScroll(summaryScroll),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // explain is the state owned by TvWatchingHomeContent, which shows
            // TvSummaryExplanation while it is true.
            Button(onClick = { explain.value = true }, modifier = tvWatchingHomeContentTarget(targets, onFocusChange, "usage")) {
                TvWatchingSummary(status, defaultCategory, serviceEnabled)
            }
            Button(onClick = onRules, modifier = tvWatchingHomeContentTarget(targets, onFocusChange, "plan")) { Text(appliedPlanName(status)) }
            Button(onClick = onConnect, modifier = tvWatchingHomeContentTarget(targets, onFocusChange, "connection")) {
                Column {
                    Text(connectionLabel, fontSize = TvType.body, lineHeight = TvType.bodyLine)
                    Text(connectionHint, fontSize = TvType.caption, color = tvCardMuted(), lineHeight = TvType.captionLine)
                }
            }
            // hasNotice reads as (showServiceNotice && membershipNotice) || offlineOverage. The
            // offline-after-reboot message shows even when the service is disabled.
            if (hasNotice) {
                Column {
                    ServiceNoticeView(serviceStatus, timezone)
                }
            }
            // Leaves room at the bottom edge when the summary scrolls.
            if (summaryOverflow && summaryHeight > edgePx) Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * TvWatchingHomeContent's focus target outside the composable: attaches the key's requester and
 * reports the key whenever it gains focus. getValue throws for a key that targets lacks.
 */
internal fun tvWatchingHomeContentTarget(targets: Map<String, FocusRequester>, onFocus: (String) -> Unit, key: String): Modifier = Modifier
    .focusRequester(targets.getValue(key))
    .onFocusChanged { if (it.isFocused) onFocus(key) }

// Remaining daily and weekly budgets for the limits that apply.
private fun remainingWatchingBudgets(status: JSONObject) =
    listOfNotNull(
        status.optLong("dailyLimitSeconds")
            .takeIf { it > 0L || status.optBoolean("todayChildQuotaActive") }
            ?.let { (it - status.optLong("dailySeconds")).coerceAtLeast(0L) },
        status.optLong("weeklyLimitSeconds")
            .takeIf { it > 0L }
            ?.let { (it - status.optLong("weeklySeconds")).coerceAtLeast(0L) })

/**
 * Uses viewerCategory only when it is CHILD, SHARED or ADULT; otherwise it uses defaultCategory.
 * In compact mode the smallest remaining budget is shown in the large code font.
 */
@Composable
private fun HomeWatchingState(status: JSONObject, defaultCategory: String, serviceEnabled: Boolean, todayUnlocked: Boolean, serverOverrideReceived: Boolean) {
    val acceptedCategory = status.optString("viewerCategory").takeIf { it in listOf("CHILD", "SHARED", "ADULT") } ?: defaultCategory
    // For example, dailyLimitSeconds 3600 and dailySeconds 3000 give 600; weeklyLimitSeconds 0 is
    // left out, so the list is [600]. With todayChildQuotaActive and a daily limit of 0, the entry
    // is 0.
    val remainingBudgets = remainingWatchingBudgets(status)
    // An override counts only when the server override was received and seconds remain. A value of
    // 0 or a missing key counts as no override.
    val localOverrideActive = serverOverrideReceived &&
        status.optLong("overrideRemainingSeconds") > 0
    // remainingBudgets.isNotEmpty() here is what keeps remainingBudgets.min() below from throwing on an empty list.
    val compact = serviceEnabled &&
        !todayUnlocked && !localOverrideActive && !status.optBoolean("locked") &&
        acceptedCategory != "ADULT" && status.optBoolean("usageAvailable") &&
        remainingBudgets.isNotEmpty()
    // The first matching branch wins. For example, a paused service shows its pause title even
    // while the status is locked.
    val stateTitle = when {
        !serviceEnabled -> tvText("观看约定已暂停")
        // A temporary override is shown ahead of the unlock and rest states.
        localOverrideActive -> tvText("已临时放行")
        todayUnlocked -> tvText("今天已解锁")
        status.optBoolean("locked") -> tvText("现在是休息时间")
        acceptedCategory == "ADULT" -> tvText("大人观看")
        !status.optBoolean("usageAvailable") -> tvText("尚未授权")
        compact -> tvDuration(remainingBudgets.min(), false)
        else -> tvText("儿童观看约定生效中")
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        TvSymbolView(TvSymbol.Person)
        Text(tvText(when (acceptedCategory) {
            "ADULT" -> "大人观看"
            "SHARED" -> "一起看"
            else -> "儿童观看"
        }), color = TvColors.accent, fontSize = TvType.body, lineHeight = TvType.bodyLine)
    }
    // The quota heading appears only in compact mode, above the remaining duration.
    if (compact) Text(tvText("额度剩余"), fontSize = TvType.section, fontWeight = FontWeight.Medium, lineHeight = TvType.sectionLine)
    Text(
        stateTitle,
        fontSize = if (compact) TvType.code else TvType.metric,
        fontWeight = FontWeight.Medium,
        lineHeight = if (compact) TvType.codeLine else TvType.metricLine,
        onTextLayout = { TvLayoutDiagnostics.text("home.state", it, if (compact) TvType.code.value else TvType.metric.value) },
        style = TvType.textStyle.copy(fontFeatureSettings = "tnum"),
    )
    // The checks run in order: paused, then unlocked, then only when no server override was
    // received. With a received override, neither the explanation nor the rest countdown shows.
    if (!serviceEnabled) {
        Text(tvText("配置和记录保留，不会自动扣费。"),
            fontSize = TvType.body,
            color = tvCardMuted(), lineHeight = TvType.bodyLine,
        )
    } else if (todayUnlocked) {
        Text(tvText("今日解锁到家庭时区午夜或会员到期时结束。"),
            fontSize = TvType.caption,
            color = tvCardMuted(), lineHeight = TvType.captionLine,
        )
    } else if (!serverOverrideReceived) {
        Text(tvText(if (acceptedCategory == "ADULT") {
            "大人观看按已授权时长结束，不扣儿童额度。"
        } else {
            "按每日与每周额度较小值计算；连续观看和允许时段仍会单独限制。"
        }),
            fontSize = TvType.caption,
            color = tvCardMuted(), lineHeight = TvType.captionLine,
        )
        // The rest countdown appears only in the last branch, and only when some rest time
        // remains.
        if (status.optLong("restRemainingSeconds") > 0) {
            Text(tvText("休息剩余 {0}，结束后可手动继续播放。", tvDuration(status.optLong("restRemainingSeconds"))),
                fontSize = TvType.body, lineHeight = TvType.bodyLine,
            )
        }
    }
}

/**
 * optString gives an empty string for a missing key, so a missing or blank plan name falls back to
 * the default-settings label.
 */
internal fun appliedPlanName(status: JSONObject): String =
    status.optString("activePlanName").takeIf { it.isNotBlank() } ?: tvText("原有设置")

/**
 * Applies the same category rule as HomeWatchingState but ignores todayUnlocked and overrides. The
 * smallest budget is shown inline with its label instead of as a large title.
 */
@Composable
internal fun TvWatchingSummary(status: JSONObject, defaultCategory: String, serviceEnabled: Boolean = true) {
    val acceptedCategory = status.optString("viewerCategory").takeIf { it in listOf("CHILD", "SHARED", "ADULT") } ?: defaultCategory
    val label = tvText(when (acceptedCategory) { "ADULT" -> "大人观看"; "SHARED" -> "一起看"; else -> "儿童观看" })
    val remainingBudgets = remainingWatchingBudgets(status)
    ProbePanel {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), fontSize = TvType.section, fontWeight = FontWeight.SemiBold, lineHeight = TvType.sectionLine,
                onTextLayout = { TvLayoutDiagnostics.text("viewer.mode", it, TvType.section.value) })
            Text(appliedPlanName(status), Modifier.weight(1f), fontSize = TvType.caption, color = tvCardMuted(), lineHeight = TvType.captionLine, textAlign = TextAlign.End)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            when {
                !serviceEnabled -> tvText("请在手机确认服务并启用这台电视；联网后自动生效。")
                status.optBoolean("locked") -> tvText("现在是休息时间")
                acceptedCategory == "ADULT" -> tvText("大人观看按已授权时长结束，不扣儿童额度。")
                !status.optBoolean("usageAvailable") -> tvText("尚未授权")
                // With no applicable limits, the generic child rule text is shown, and min() is
                // never reached on an empty list.
                remainingBudgets.isEmpty() -> tvText("儿童观看约定生效中")
                else -> tvText("额度剩余 {0}", tvDuration(remainingBudgets.min(), false))
            },
            color = TvColors.accent, fontSize = TvType.body, lineHeight = TvType.bodyLine, style = TvType.textStyle.copy(fontFeatureSettings = "tnum"),
            onTextLayout = { TvLayoutDiagnostics.text("viewer.state", it, TvType.body.value) },
        )
        // The explanation line is independent of the lock state: it shows for any non-adult viewer
        // who has at least one applicable budget.
        if (acceptedCategory != "ADULT" && remainingBudgets.isNotEmpty())
            Text(tvText("按每日与每周额度较小值计算；连续观看和允许时段仍会单独限制。"), fontSize = TvType.caption, color = tvCardMuted(), lineHeight = TvType.captionLine)
        // The rest line depends only on restRemainingSeconds, so it can appear alongside any of
        // the state texts above.
        if (status.optLong("restRemainingSeconds") > 0)
            Text(tvText("休息剩余 {0}，结束后可手动继续播放。", tvDuration(status.optLong("restRemainingSeconds"))), fontSize = TvType.body, lineHeight = TvType.bodyLine)
    }
}
