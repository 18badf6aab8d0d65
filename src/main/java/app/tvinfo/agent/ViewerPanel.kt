/*
 * Builds the TV screen where a household switches who is watching and starts a time-limited adult
 * session behind a local PIN. ViewerPanel runs a small step machine (Home, Duration, Custom, Pin,
 * Handoff, Done) in remembered Compose state. Button clicks move between steps, and calls on the
 * LocalControl object report back through callbacks that refresh state and choose the next step. A
 * polling effect re-reads the state every second and closes the panel once ServiceAuthority stops
 * allowing local actions. ParentPinScreen hosts the view-based PinPadView with FLAG_SECURE set,
 * and the ViewerChoice, ViewerAction and ViewerSurface helpers give every button the same
 * bordered, focus-aware look.
 */
package app.tvinfo.agent

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import app.tvinfo.core.AdultViewingDuration
import app.tvinfo.core.viewingInstant
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * Hosts PinPadView inside Compose. The pad calls back through rememberUpdatedState holders, so a
 * pad built once still invokes the newest onBack and onVerified lambdas. purpose and note are read
 * only when the pad is built.
 */
@Composable
fun ParentPinScreen(
    activity: Activity,
    cloudPin: Boolean = false,
    purpose: String? = null,
    note: String? = null,
    onBack: () -> Unit,
    onVerified: () -> Unit
) {
    // Keeps the PIN pad out of screenshots and screen recordings.
    DisposableEffect(Unit) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Disposal clears the flag whatever set it, including the flag that ViewerPanel sets for
        // its Pin step.
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
    BackHandler { onBack() }
    // Without these holders, the lambdas captured in factory would keep pointing at the callbacks
    // from the first composition.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnVerified by rememberUpdatedState(onVerified)
    val context = activity
    // factory runs only once per AndroidView instance, so keying on cloudPin and the language
    // option rebuilds the pad when either changes. Without the key, the pad would keep its old
    // mode and texts.
    key(cloudPin, TvLanguage.option) {
        // update runs after factory and again when Compose reapplies it, so recovery availability
        // is synced on existing pads too. When purpose is null, neither purpose nor note is set on
        // the pad.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = {
                PinPadView(
                    context,
                    cloudPin,
                    onBack = { currentOnBack() },
                    verified = { currentOnVerified() }
                ).also { pad ->
                    if (purpose != null) pad.setPurpose(
                        purpose,
                        note
                            ?: tvText("验证后执行本次观看安排。不会改变家长管理设置。")
                    )
                }
            },
            update = { pad -> pad.syncRecoveryAvailability() }
        )
    }
}

/**
 * Seconds are widened to Long for tvDuration. A preset of 3600 becomes tvDuration(3600L).
 */
internal fun viewerDurationLabel(seconds: Int) = tvDuration(seconds.toLong())

/**
 * Any code not listed here, including LOCAL_PIN_REQUIRED if it reaches this function, falls
 * through to the generic retry message.
 */
internal fun errorText(code: String): String = tvText(when (code) {
    "PAIRING_REQUIRED" -> "请先连接家庭。"
    "VIEWER_OUTSIDE_WINDOW" -> "当前不在常用时段，可更改时间或关闭本次使用。"
    "FEATURE_DISABLED" -> "此功能暂不可用，请在手机检查设置。"
    "SERVICE_INACTIVE" -> "完整服务已暂停，配置已保留。请在家长手机检查权益并确认恢复。"
    "VIEWER_TIME_REQUIRED" -> "请先联网校准时间，再使用本机大人观看。"
    else -> "操作未完成，请检查家庭连接与手动锁定后重试。"
})

/**
 * Parses the value with viewingInstant, moves it into the given zone and formats it as month/day
 * hour:minute. If either the parse or ZoneId.of throws, for example on an unknown zone id, the
 * result is a dash.
 */
internal fun clock(zone: String, value: String): String = runCatching {
    viewingInstant(value)
        .atZone(ZoneId.of(zone))
        .format(DateTimeFormatter.ofPattern("MM/dd HH:mm"))
}.getOrDefault("—")

/**
 * Any other category, including the UNCONFIRMED default that ViewerPanel uses, gets the
 * unconfirmed label.
 */
internal fun viewerName(category: String) = tvText(when (category) { "CHILD" -> "小朋友看"; "ADULT" -> "大人观看"; "SHARED" -> "一起看"; else -> "未确认观看者" })

@Composable
fun ViewerPanel(activity: Activity, onBack: () -> Unit = {}, onPinChanged: (Boolean) -> Unit = {}, onClose: () -> Unit) {
    val control = remember { LocalControl.get(activity) }
    // showPlans and returnFromPlans are declared before the early return below, so they survive
    // it. Every remember below that return is dropped while plans are shown and re-read from
    // control afterwards. As a result, step comes back as Home and returnFromPlans steers focus
    // back to the plans button.
    var showPlans by remember { mutableStateOf(false) }
    var returnFromPlans by rememberSaveable { mutableStateOf(false) }
    if (showPlans) {
        RulePlansScreen(activity, onClose = {
            showPlans = false
            returnFromPlans = true
        })
        return
    }
    var step by remember { mutableStateOf(ViewerStep.Home) }
    var status by remember { mutableStateOf(control.status()) }
    var info by remember { mutableStateOf(control.viewerInfo()) }
    // The PIN step passes defaultSeconds as the session length. It is seeded once and not re-read
    // by refresh(), so the user's pick survives the one-second poll.
    var defaultSeconds by remember { mutableIntStateOf(control.viewerDefaultSeconds()) }
    // The toggle starts on when control already has a cutoff minute. It decides whether
    // beginAdultWithPin gets null or -1.
    var customBoundedActive by remember { mutableStateOf(control.viewerCutoffMinute() != null) }
    var message by remember { mutableStateOf("") }
    var isWorking by remember { mutableStateOf(false) }
    var requirePin by remember { mutableStateOf(control.viewerRequiresPin()) }
    // Whole minutes for the custom step, truncated by integer division: 5400 seconds gives 90, and
    // 5430 also gives 90.
    var selectedMinutes by remember { mutableIntStateOf(defaultSeconds / 60) }
    // Holds the handoff target chosen on Home ("CHILD" or "SHARED"). It drives both the Handoff
    // label and the handoff call.
    var inheritedChildName by remember { mutableStateOf("CHILD") }
    // The two return flags are one-shot hints that the focus effect reads and then clears.
    var returnToAction by remember { mutableStateOf(false) }
    var returnToCustom by remember { mutableStateOf(false) }
    // Bumped after failures so the focus effect re-runs even when step itself did not change.
    var authenticatedSurfaceId by remember { mutableIntStateOf(0) }
    val first = remember { FocusRequester() }
    val actionFocus = remember { FocusRequester() }
    val customFocus = remember { FocusRequester() }
    // One requester per preset, matched by index in the Duration step.
    val presetFocus = remember { AdultViewingDuration.presets.map { FocusRequester() } }
    val customTimeFocus = remember { FocusRequester() }
    val customWindowFocus = remember { FocusRequester() }
    val displayWindowFocus = remember { List(3) { FocusRequester() } }
    val windowHomeFocus = remember { FocusRequester() }
    val plansFocus = remember { FocusRequester() }
    val handoffHomeFocus = remember { FocusRequester() }
    val childViewerHomeFocus = remember { FocusRequester() }
    val contentScroll = rememberScrollState()
    val sideScroll = rememberScrollState()
    // A missing category counts as UNCONFIRMED, and a missing appointment object gives null.
    val viewerType = info.optString("category", "UNCONFIRMED")
    val adultViewerSelected = viewerType == "ADULT"
    val activeAppointment = info.optJSONObject("appointment")

    // Only server-backed values are re-read. Local picks such as defaultSeconds,
    // customBoundedActive and step are left alone.
    fun refresh() {
        status = control.status()
        info = control.viewerInfo()
        requirePin = control.viewerRequiresPin()
    }

    // Ignored while a call is pending. Custom and Pin fall back to Duration and flag which button
    // regains focus. Home and Done close the panel and return before step is assigned. Any other
    // step goes to Home.
    fun back() {
        if (isWorking) return
        message = ""
        step = when (step) {
            ViewerStep.Custom -> {
                returnToCustom = true
                ViewerStep.Duration
            }
            ViewerStep.Pin -> {
                returnToAction = true
                ViewerStep.Duration
            }
            ViewerStep.Home, ViewerStep.Done -> {
                onClose()
                return
            }
            else -> ViewerStep.Home
        }
    }

    // Result callback for beginAdultWithPin. A null code means success and leads to Done.
    // LOCAL_PIN_REQUIRED shows the PIN pad again. Any other code shows its message and returns to
    // Duration with focus on the start button.
    fun completed(code: String?) {
        isWorking = false
        refresh()
        if (code == null) {
            message = tvText("大人观看已开始，不扣儿童额度。")
            step = ViewerStep.Done
            return
        }
        if (code == "LOCAL_PIN_REQUIRED") {
            requirePin = true
            step = ViewerStep.Pin
            return
        }
        message = errorText(code)
        returnToAction = true
        authenticatedSurfaceId += 1
        step = ViewerStep.Duration
    }

    // isWorking blocks a second handoff until the callback clears it. On success, any target other
    // than CHILD or SHARED gets the "ended" message. On error the step stays put, and the counter
    // bump makes the focus effect refocus the first button.
    fun handoff(target: String) {
        if (isWorking) return
        isWorking = true
        message = ""
        control.handoffViewer(target) { error ->
            isWorking = false
            refresh()
            if (error == null) {
                message = tvText(
                    if (target == "CHILD") "已切换为小朋友观看"
                    else if (target == "SHARED") "已切换为一起观看"
                    else "大人观看已结束"
                )
                step = ViewerStep.Done
            } else {
                message = errorText(error)
                authenticatedSurfaceId += 1
            }
        }
    }

    // ADULT always goes to the duration choice, even when adult viewing is already active. Picking
    // the current non-adult viewer just closes the panel.
    fun choose(target: String) {
        if (isWorking) return
        message = ""
        if (target == "ADULT") {
            step = ViewerStep.Duration
            return
        }
        if (target == viewerType) {
            onClose()
            return
        }
        inheritedChildName = target
        // Without an adult session or appointment the switch needs no confirmation.
        if (!adultViewerSelected && activeAppointment == null) {
            handoff(target)
            return
        }
        step = ViewerStep.Handoff
    }

    // Re-reads the household state every second until local actions are no longer allowed.
    LaunchedEffect(Unit) {
        // The effect is cancelled while plans are shown, because the early return skips it, and it
        // starts again when they close. When the loop ends, the panel closes itself.
        val authority = ServiceAuthority.get(activity)
        while (authority.localActionsAllowed()) {
            refresh()
            delay(1000)
        }
        onClose()
    }
    // The Pin step is skipped because it renders ParentPinScreen instead of these buttons. Scroll
    // positions reset so the focused button is visible.
    LaunchedEffect(step, authenticatedSurfaceId) {
        if (step == ViewerStep.Pin) return@LaunchedEffect
        contentScroll.scrollTo(0)
        sideScroll.scrollTo(0)
        // Waits one frame so the new step's buttons are composed and their requesters attached
        // before focus is requested.
        withFrameNanos { }
        // Priority order: return from plans, then the start button, then the custom button, then
        // the first button of the step.
        if (returnFromPlans) {
            plansFocus.requestFocus()
            returnFromPlans = false
        } else if (step == ViewerStep.Duration && returnToAction) {
            actionFocus.tryTvFocus()
        } else if (step == ViewerStep.Duration && returnToCustom) {
            customFocus.tryTvFocus()
        } else {
            first.tryTvFocus()
        }
        // Cleared after every run so each hint applies to one step change only.
        returnToAction = false
        returnToCustom = false
    }
    // Sets the secure flag only while the PIN step is shown, and clears it on every other step and
    // on leaving.
    DisposableEffect(step) {
        if (step == ViewerStep.Pin) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }

    BackHandler { back() }

    // The PIN step replaces the whole panel. Its back action is ignored while a start request is
    // pending.
    if (step == ViewerStep.Pin) return ParentPinScreen(
        activity = activity,
        cloudPin = false,
        purpose = tvText("验证后开始大人观看"),
        note = tvText("本次 {0}。验证成功后立即生效，不扣儿童额度。", tvDuration(defaultSeconds.toLong())),
        onBack = { if (!isWorking) { returnToAction = true; step = ViewerStep.Duration } },
        onVerified = {
            if (!isWorking) {
                // Set before the call so a second verification cannot start a second session.
                // completed() clears it.
                isWorking = true
                // Sends the chosen seconds, plus null when the custom bound is on or -1 when it is
                // off. The outcome is routed through completed().
                control.beginAdultWithPin(defaultSeconds, if (customBoundedActive) null else -1, ::completed)
            }
        }
    )

    val clockName = control.deviceTimezone()
    val scheduledUntil = clock(clockName, status.optString("viewerExpiresAt"))
    val primaryHouseholdName = tvText(if (inheritedChildName == "CHILD") "小朋友观看" else "一起观看")
    // Labels the zone at the appointment start if there is one, else at the viewer expiry. If
    // parsing fails, it uses the current instant.
    val zoneLabel = tvTimezoneLabel(clockName, runCatching {
        viewingInstant(activeAppointment?.optString("startsAt") ?: status.optString("viewerExpiresAt"))
    }.getOrDefault(Instant.now()))
    // The window label is fetched from control only on the Duration step, where the start button
    // shows it.
    val actionWindowName = if (step == ViewerStep.Duration) control.viewerWindowLabel() else null
    TvBackScope {
        // Reports requirePin to the caller on first composition and on every change.
        LaunchedEffect(requirePin) { onPinChanged(requirePin) }
        Row(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
            Column(Modifier.weight(1f).verticalScroll(contentScroll), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(viewerName(viewerType), fontSize = TvType.section, fontWeight = FontWeight.Medium, lineHeight = TvType.bodyLine)
                if (message.isNotEmpty()) Text(message, fontSize = TvType.caption, lineHeight = TvType.captionLine)
                when (step) {
                    // The current viewer's row shows its expiry as a hint and a "current" mark.
                    // SHARED draws a two-person icon.
                    ViewerStep.Home -> listOf("CHILD", "SHARED", "ADULT").forEachIndexed { index, option ->
                        ViewerChoice(viewerName(option), if (option == viewerType) scheduledUntil else "", option == viewerType, if (option == "SHARED") 2 else 1, !isWorking, if (index == 0) Modifier.focusRequester(first) else Modifier) { choose(option) }
                    }
                    ViewerStep.Duration -> {
                        // The first preset also carries the step's shared first-focus requester. A
                        // preset is marked when it equals defaultSeconds.
                        AdultViewingDuration.presets.forEachIndexed { index, preset ->
                            ViewerAction(viewerDurationLabel(preset), Modifier.focusRequester(presetFocus[index]).then(if (index == 0) Modifier.focusRequester(first) else Modifier), selected = preset == defaultSeconds, enabled = !isWorking) { defaultSeconds = preset }
                        }
                        // Marked as selected whenever defaultSeconds matches no preset, for
                        // example after a custom 90-minute pick.
                        ViewerAction(tvText("自定义"), Modifier.focusRequester(customFocus), selected = defaultSeconds !in AdultViewingDuration.presets, enabled = !isWorking) {
                            selectedMinutes = defaultSeconds / 60
                            step = ViewerStep.Custom
                        }
                        ViewerAction(tvText("验证后开始大人观看"), Modifier.focusRequester(actionFocus), filled = true, enabled = !isWorking, description = actionWindowName) { step = ViewerStep.Pin }
                    }
                    ViewerStep.Custom -> {
                        // Confirming writes the minutes back as seconds, so 90 becomes 5400, and
                        // returns focus to the custom button.
                        ViewerAction(viewerDurationLabel(selectedMinutes * 60), Modifier.focusRequester(first), selected = true, enabled = !isWorking) {
                            defaultSeconds = selectedMinutes * 60
                            returnToCustom = true
                            step = ViewerStep.Duration
                        }
                        // Toggles whether the session is bounded, which maps to null or -1 at
                        // start time.
                        ViewerAction(zoneLabel, Modifier.focusRequester(customTimeFocus), selected = customBoundedActive, enabled = !isWorking) { customBoundedActive = !customBoundedActive }
                    }
                    ViewerStep.Handoff -> ViewerAction(primaryHouseholdName, Modifier.focusRequester(first), filled = true, enabled = !isWorking, description = scheduledUntil) { handoff(inheritedChildName) }
                    ViewerStep.Done -> ViewerAction(viewerName(viewerType), Modifier.focusRequester(first), filled = true) { onClose() }
                    else -> Unit
                }
            }
            // The side column stays visible on every non-PIN step. Its plans button swaps the
            // whole panel for RulePlansScreen.
            Column(Modifier.width(280.dp).verticalScroll(sideScroll), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(scheduledUntil, fontSize = TvType.caption, lineHeight = TvType.captionLine)
                Text(zoneLabel, fontSize = TvType.caption, lineHeight = TvType.captionLine)
                ViewerAction(tvText("观看方案"), Modifier.focusRequester(plansFocus), enabled = !isWorking) { showPlans = true }
            }
        }
    }
}

/**
 * Draws a one-person icon centred in the canvas, or for people == 2 a person shifted left plus a
 * smaller one on the right. Every coordinate is a fraction of the canvas size, so the icon scales
 * with its 36 dp box.
 */
@Composable
internal fun ViewerChoice(title: String, hint: String, current: Boolean, people: Int, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) = ViewerSurface(modifier, enabled, current, onClick = onClick) {
    Row(Modifier.fillMaxWidth().heightIn(min = 72.dp).padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) { val color = LocalContentColor.current; Canvas(Modifier.size(36.dp).background(color.copy(.08f), CircleShape)) { val s = size.width; val cx = if (people == 2) s * .38f else center.x; drawCircle(color, s * .105f, Offset(cx, size.height * .34f)); drawArc(color, 180f, 180f, true, Offset(cx - s * .19f, size.height * .49f), Size(s * .38f, size.height * .37f)); if (people == 2) { drawCircle(color, s * .09f, Offset(s * .68f, size.height * .40f)); drawArc(color, 180f, 180f, true, Offset(s * .53f, size.height * .54f), Size(s * .30f, size.height * .30f)) } }; Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(title, fontSize = TvType.section, fontWeight = FontWeight.Medium, lineHeight = TvType.bodyLine); Text(hint, color = color.copy(.80f), fontSize = TvType.caption, lineHeight = TvType.captionLine) }; Text(tvText(if (current) "当前" else "选择"), color = color, fontSize = TvType.caption) } }

/**
 * When a description is given, it appears under the label. A selected action shows the selection
 * mark at the trailing end.
 */
@Composable
internal fun ViewerAction(label: String, modifier: Modifier = Modifier, selected: Boolean = false, filled: Boolean = false, enabled: Boolean = true, description: String? = null, onClick: () -> Unit) = ViewerSurface(modifier, enabled, selected, filled, onClick) {
    Row(Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, fontSize = TvType.action, fontWeight = FontWeight.Medium, lineHeight = TvType.bodyLine)
        if (description != null) Text(description, color = LocalContentColor.current.copy(.80f), fontSize = TvType.caption, lineHeight = TvType.captionLine) }
        if (selected) TvSelectionMark(true, Modifier.padding(start = 8.dp)) } }


/**
 * Passing focusable false both disables the button and removes it from focus traversal, so D-pad
 * focus skips pending actions. The fill colour is picked with filled first, then selected, then
 * plain, and a selected button also gets the accent border.
 */
@Composable
private fun ViewerSurface(modifier: Modifier, focusable: Boolean, selected: Boolean = false, filled: Boolean = false, onClick: () -> Unit, content: @Composable () -> Unit) = Button(onClick, modifier.fillMaxWidth().tvBackTarget().focusProperties { canFocus = focusable }.semantics { this.selected = selected }.border(1.dp, if (selected) TvColors.accent.copy(.60f) else TvColors.controlBorder, RoundedCornerShape(14.dp)), enabled = focusable, scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.98f), shape = ButtonDefaults.shape(shape = RoundedCornerShape(14.dp)), colors = tvActionColors(if (filled) TvFocusColors.primary else if (selected) TvColors.accentSoft else TvColors.control, if (filled) TvFocusColors.onPrimary else TvColors.text), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp), content = { content() })
