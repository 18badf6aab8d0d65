/*
 * Runs the TV's viewer panel, where the household picks who watches next (child, shared or adult),
 * sets a length for adult viewing, confirms a switch of viewer, and sees results and help.
 * ViewerPanelScreen creates all the mutable state as remembered holders and passes them to
 * ViewerPanelContent, which draws the current ViewerStep and writes to the same holders from its
 * buttons. The top-level functions viewerChoose, viewerHandoff, viewerBack, completed and refresh
 * take those holders as parameters, so clicks, LocalControl callbacks and the once-a-second poll
 * all change one shared state. Calls to LocalControl set busy first, and viewerBack, viewerChoose
 * and viewerHandoff return early while it is set.
 */
package app.tvinfo.agent

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import app.tvinfo.core.viewingInstant
import java.time.Instant
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import app.tvinfo.core.AdultViewingDuration
import org.json.JSONObject

/**
 * Holds the inputs the panel needs and draws them from invoke. The MutableState and
 * MutableIntState parameters are the same holders that ViewerPanelScreen remembers. Writes made
 * here to step, seconds, busy, target and the others therefore reach the screen's focus and PIN
 * logic and the top-level navigation functions. The plain values (category, adult, appointment,
 * until, zoneLabel, windowLabel, handoffLabel) are snapshots from the screen's latest
 * recomposition, and the screen builds a new instance each time it recomposes.
 */
internal class ViewerPanelContent(
    private val progressFocus: FocusRequester,
    private val onClose: () -> Unit,
    private val stepState: MutableState<ViewerStep>,
    private val requirePinState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val returnToCustomState: MutableState<Boolean>,
    private val returnToActionState: MutableState<Boolean>,
    private val sideScroll: ScrollState,
    private val appointment: JSONObject?,
    private val category: String,
    private val adult: Boolean,
    private val until: String,
    private val zoneLabel: String,
    private val statusState: MutableState<JSONObject>,
    private val control: LocalControl,
    private val zone: String,
    private val infoState: MutableState<JSONObject>,
    private val contentScroll: ScrollState,
    private val endFocus: FocusRequester,
    private val profileFocus: List<FocusRequester>,
    private val customFocus: FocusRequester,
    private val durationFocus: List<FocusRequester>,
    private val windowLabel: String?,
    private val first: FocusRequester,
    private val handoffLabel: String,
    private val onLegal: (Boolean) -> Unit,
    private val manageFocus: FocusRequester,
    private val targetState: MutableState<String>,
    private val focusRevisionState: MutableIntState,
    private val secondsState: MutableIntState,
    private val windowFocus: FocusRequester,
    private val actionFocus: FocusRequester,
    private val customMinutesState: MutableIntState,
    private val useWindowState: MutableState<Boolean>,
    private val plansFocus: FocusRequester,
    private val onManage: () -> Unit,
    private val helpFocus: FocusRequester,
    private val showPlansState: MutableState<Boolean>
) {
    // Lays out a header row, a two-column body and a footer. The right column has a scrolling
    // block with the step's text and choices, above a bordered box that holds that step's buttons.
    // Both blocks switch on the same step, so a new ViewerStep needs a branch in each of them. The
    // footer shows a progress panel while busy and the remote hint otherwise.
    @Composable
    operator fun invoke() {
        val modifier = Modifier
            .fillMaxSize()
            .background(TvColors.background)
            .padding(48.dp, 24.dp)
        // The delegated variables read and write the shared holders directly. requirePin and
        // status are only read here.
        var step by stepState
        val requirePin by requirePinState
        var busy by busyState
        var message by messageState
        var returnToAction by returnToActionState
        val status by statusState
        var target by targetState
        var seconds by secondsState
        var customMinutes by customMinutesState
        var useWindow by useWindowState
        var showPlans by showPlansState
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = tvText("应用名称"),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = TvType.page
                )
                // The caption names the current step, and Home falls to the else tagline. On
                // Duration the caption shows the two-stage form only when a PIN is required, so
                // the user knows that verification follows the choice of length.
                Text(
                    text = tvText(
                        when (step) {
                            ViewerStep.Duration -> if (requirePin) "1 选择时长  /  2 家长验证" else "设置本次大人观看"
                            ViewerStep.Custom -> "自定义观看时长"
                            ViewerStep.Handoff -> "确认切换观看者"
                            ViewerStep.Done -> "设置已生效"
                            ViewerStep.Help -> "帮助与协议"
                            else -> "家人的电视，各自看得自在"
                        }
                    ),
                    modifier = Modifier.weight(1f).padding(start = 24.dp),
                    color = TvColors.muted,
                    fontSize = TvType.caption,
                    textAlign = TextAlign.End
                )
                // The back button is disabled while busy. It uses the same viewerBack as the
                // system back handler and the Cancel buttons, so all three leave a step the same
                // way.
                TvBackButton(Modifier.padding(start = 16.dp), !busy) {
                    viewerBack(onClose, busyState, messageState, stepState, returnToCustomState, returnToActionState)
                }
            }
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Weights of 0.85 and 1.15 split the row's width after the 32 dp gap. The info
                // column gets 0.85 / 2.0 = 42.5 percent and the step column gets 57.5 percent.
                Column(
                    modifier = Modifier.weight(0.85f).verticalScroll(sideScroll),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The category panel gets both the snapshots and the step and status holders
                    // that the rest of the panel shares.
                    ProbePanel {
                        with(ViewerPanelCategoryContent(category, adult, until, zoneLabel, stepState, statusState)) { Content() }
                    }
                    // The appointment section appears only when an appointment exists.
                    if (appointment != null) {
                        ProbePanel {
                            // The appointment panel is handed the control and the same busy,
                            // message, step, status, info and PIN holders as the step buttons, so
                            // it works on the shared state.
                            with(ViewerPanelAppointmentContent(
                                appointment, zoneLabel, control, zone, stepState, busyState,
                                messageState, statusState, infoState, requirePinState
                            )) { Content() }
                        }
                    }
                }
                Column(
                    modifier = Modifier.weight(1.15f),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Only this inner column scrolls. The action box below keeps its place, so the
                    // step's buttons stay reachable however long the text gets. The screen resets
                    // contentScroll to the top on every step change.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(contentScroll)
                            .padding(4.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The message line is hidden on Done because that step shows the message
                        // as its heading. The polite live region lets accessibility services
                        // announce the message without interrupting current speech.
                        if (message.isNotEmpty() && step != ViewerStep.Done) {
                            Text(
                                text = message,
                                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                                color = TvColors.accent,
                                fontSize = TvType.body,
                                lineHeight = TvType.bodyLine
                            )
                        }
                        // The Pin step never reaches this point, because the screen renders the
                        // PIN pad in its place. The empty else covers it.
                        when (step) {
                            ViewerStep.Duration -> {
                                Text(
                                    text = tvText(if (adult) "调整大人观看时间" else "本次观看多久"),
                                    fontSize = TvType.section,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = tvText("仅选择时长不会开始。请使用右下方按钮确认。"),
                                    color = TvColors.muted,
                                    fontSize = TvType.caption,
                                    lineHeight = TvType.captionLine
                                )
                                // The warning appears only when an appointment exists, since
                                // starting adult viewing would cancel it.
                                if (appointment != null) {
                                    Text(
                                        text = tvText("开始本次观看将取消已有预约。"),
                                        color = TvColors.accent,
                                        fontSize = TvType.caption,
                                        lineHeight = TvType.captionLine
                                    )
                                }
                                // When an adult session is already running, confirming restarts
                                // the timer from now rather than extending the session.
                                if (adult) {
                                    Text(
                                        text = tvText("确认后从现在起重新计时。"),
                                        color = TvColors.muted,
                                        fontSize = TvType.caption,
                                        lineHeight = TvType.captionLine
                                    )
                                }
                                // 预设时长两个一行，上下方向键在行之间移动
                                AdultViewingDuration.presets.chunked(2).forEachIndexed { rowIndex, pair ->
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // index is the preset's position in the flat presets list.
                                        // For example, the preset at rowIndex 1, column 0 has
                                        // index 2, which is the same slot durationFocus uses for
                                        // it.
                                        pair.forEachIndexed { column, duration ->
                                            val index = rowIndex * 2 + column
                                            // When seconds equals a preset, that preset carries
                                            // the first requester, so the focus effect lands on
                                            // the current choice. When seconds matches no preset,
                                            // the custom button carries it instead.
                                            ViewerAction(
                                                viewerDurationLabel(duration),
                                                Modifier
                                                    .weight(1f)
                                                    .focusRequester(durationFocus[index])
                                                    .tvBackOnUp(index < 2)
                                                    .focusProperties {
                                                        // Up moves one row, from index i to i minus 2. The
                                                        // top row, indices 0 and 1, uses default focus
                                                        // search instead.
                                                        up = if (index >= 2) durationFocus[index - 2] else FocusRequester.Default
                                                        // Down moves to i plus 2 when that preset exists and
                                                        // otherwise to the custom button. For example, with
                                                        // three presets, index 1 has no index 3 and goes
                                                        // down to custom.
                                                        down = if (index + 2 < durationFocus.size) durationFocus[index + 2] else customFocus
                                                    }
                                                    .then(if (duration == seconds) Modifier.focusRequester(first) else Modifier),
                                                selected = seconds == duration,
                                                enabled = !busy,
                                                onClick = { seconds = duration }
                                            )
                                        }
                                    }
                                }
                                // Custom is selected when seconds matches no preset, for example a
                                // length set earlier through the Custom step.
                                val custom = seconds !in AdultViewingDuration.presets
                                // Opening Custom converts the current seconds to minutes by
                                // integer division. For example, 5430 seconds becomes 90 minutes,
                                // and "use" later writes 5400 back.
                                ViewerAction(
                                    tvText("自定义时长"),
                                    Modifier
                                        .focusRequester(customFocus)
                                        .focusProperties {
                                            up = durationFocus.last()
                                            // Down goes to the window toggle when it is shown and
                                            // otherwise straight to the start action. The start
                                            // action's up link mirrors this.
                                            down = if (windowLabel == null) actionFocus else windowFocus
                                        }
                                        .then(if (custom) Modifier.focusRequester(first) else Modifier),
                                    selected = custom,
                                    enabled = !busy,
                                    onClick = {
                                        customMinutes = seconds / 60
                                        step = ViewerStep.Custom
                                    }
                                )
                                // The label text and the window toggle appear only together.
                                if (windowLabel != null) {
                                    // windowLabel is non-null only on the Duration step, because
                                    // the screen computes it only there.
                                    Text(
                                        text = windowLabel,
                                        color = TvColors.muted,
                                        fontSize = TvType.caption,
                                        lineHeight = TvType.captionLine
                                    )
                                    // The toggle only flips useWindow. The flag is read when
                                    // viewing starts and becomes the null or -1 window argument.
                                    ViewerAction(
                                        tvText(if (useWindow) "本次使用常用时段" else "本次不使用常用时段"),
                                        Modifier
                                            .focusRequester(windowFocus)
                                            .focusProperties {
                                                up = customFocus
                                                down = actionFocus
                                            },
                                        selected = useWindow,
                                        enabled = !busy,
                                        description = tvText(
                                            if (useWindow) "到常用时段结束时，会提前恢复儿童约定。" else "本次按所选时长结束。"
                                        ),
                                        onClick = { useWindow = !useWindow }
                                    )
                                }
                            }

                            // Custom edits only customMinutes. seconds stays unchanged until "use"
                            // is pressed, so cancelling keeps the earlier choice.
                            ViewerStep.Custom -> {
                                Text(
                                    text = tvText("自定义观看时长"),
                                    fontSize = TvType.section,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // The minutes are converted to seconds as a Long for tvDuration.
                                // The tnum feature asks for tabular figures, so the digits keep
                                // one width and the line does not shift while the value steps.
                                Text(
                                    text = tvDuration(customMinutes * 60L),
                                    fontSize = TvType.page,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = TvType.page * 1.4f,
                                    style = TextStyle(fontFeatureSettings = "tnum")
                                )
                                Text(
                                    text = tvText("本次观看 {0}", tvDuration(customMinutes * 60L)),
                                    fontSize = TvType.body,
                                    lineHeight = TvType.bodyLine
                                )
                                Text(
                                    text = tvText("单次15分钟至24小时，常用时段可提前结束。"),
                                    color = TvColors.muted,
                                    fontSize = TvType.caption,
                                    lineHeight = TvType.captionLine
                                )
                                // In this row the increase button carries first below 1440
                                // minutes, and the decrease button carries it at exactly 1440,
                                // where increase is disabled. Entering Custom at 90 minutes
                                // focuses increase, and entering at 1440 focuses decrease.
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    ViewerAction(
                                        tvText("减少1小时"),
                                        Modifier.weight(1f)
                                            .then(if (customMinutes == 1440) Modifier.focusRequester(first) else Modifier),
                                        enabled = customMinutes > 15,
                                        onClick = { customMinutes = AdultViewingDuration.adjustMinutes(customMinutes, -60) }
                                    )
                                    ViewerAction(
                                        tvText("增加1小时"),
                                        Modifier.weight(1f)
                                            .then(if (customMinutes < 1440) Modifier.focusRequester(first) else Modifier),
                                        enabled = customMinutes < 1440,
                                        onClick = { customMinutes = AdultViewingDuration.adjustMinutes(customMinutes, 60) }
                                    )
                                }
                                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    // The minute buttons use the same bounds as the hour buttons.
                                    // At 15 minutes both decrease buttons are disabled, and at
                                    // 1440 both increase buttons are.
                                    ViewerAction(
                                        tvText("减少1分钟"),
                                        Modifier.weight(1f),
                                        enabled = customMinutes > 15,
                                        onClick = { customMinutes = AdultViewingDuration.adjustMinutes(customMinutes, -1) }
                                    )
                                    ViewerAction(
                                        tvText("增加1分钟"),
                                        Modifier.weight(1f),
                                        enabled = customMinutes < 1440,
                                        onClick = { customMinutes = AdultViewingDuration.adjustMinutes(customMinutes, 1) }
                                    )
                                }
                            }

                            // target here is CHILD, SHARED or UNCONFIRMED. viewerChoose sets the
                            // first two, and the end-adult button sets UNCONFIRMED, which asks to
                            // end adult viewing rather than switch.
                            ViewerStep.Handoff -> {
                                Text(
                                    text = tvText(if (target == "UNCONFIRMED") "结束本次大人观看？" else "切换为{0}？", handoffLabel),
                                    fontSize = TvType.page,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = TvType.page * 1.4f
                                )
                                // 以切换后的观看者类别预览当前状态
                                val previewStatus = JSONObject(status.toString()).put("viewerCategory", if (target == "SHARED") "SHARED" else "CHILD")
                                // The preview is a copy made by serialising and reparsing status,
                                // so putting viewerCategory changes only the copy and never the
                                // object in statusState. UNCONFIRMED previews as CHILD, because
                                // only SHARED keeps its own category.
                                TvWatchingSummary(previewStatus, "CHILD")
                                Text(
                                    text = tvText("将恢复儿童观看约定，额度已用完时会立即进入休息页。"),
                                    color = TvColors.muted,
                                    fontSize = TvType.body,
                                    lineHeight = TvType.bodyLine
                                )
                                // The extra note appears only for SHARED, because shared viewing
                                // is counted against the child allowance.
                                if (target == "SHARED") {
                                    Text(
                                        text = tvText("一起看计入儿童额度。"),
                                        color = TvColors.muted,
                                        fontSize = TvType.body,
                                        lineHeight = TvType.bodyLine
                                    )
                                }
                                // The cancellation warning appears only when an appointment
                                // exists.
                                if (appointment != null) {
                                    Text(
                                        text = tvText("已有的大人预约也会取消。"),
                                        color = TvColors.accent,
                                        fontSize = TvType.body,
                                        lineHeight = TvType.bodyLine
                                    )
                                }
                                Text(
                                    text = tvText("不会自动播放。"),
                                    color = TvColors.muted,
                                    fontSize = TvType.caption
                                )
                            }

                            // The message set by completed or viewerHandoff becomes the heading,
                            // and a blank message falls back to the default text. completed and
                            // viewerHandoff refresh info before switching to Done, so adult here
                            // reflects the new viewer.
                            ViewerStep.Done -> {
                                Text(
                                    text = message.ifBlank { tvText("设置已生效") },
                                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                                    fontSize = TvType.page,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = TvType.page * 1.4f
                                )
                                // After a successful start the adult text confirms separate
                                // counting. After a handoff the child-rules text applies.
                                Text(
                                    text = if (adult) tvText("成人单独统计，不扣儿童额度。") else tvText("儿童观看约定生效中"),
                                    color = TvColors.muted,
                                    fontSize = TvType.body,
                                    lineHeight = TvType.bodyLine
                                )
                                Text(
                                    text = tvText("可返回原来的应用继续观看，不会自动播放。"),
                                    color = TvColors.muted,
                                    fontSize = TvType.body,
                                    lineHeight = TvType.bodyLine
                                )
                            }

                            // Help shows text and the two legal links. Its Done button in the
                            // action box returns to Home.
                            ViewerStep.Help -> {
                                Text(
                                    text = tvText("帮助与协议"),
                                    fontSize = TvType.section,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = tvText("预约可在家长手机设置，观看规则和记录使用电视设置中的时区。"),
                                    color = TvColors.muted,
                                    fontSize = TvType.body,
                                    lineHeight = TvType.bodyLine
                                )
                                // The agreement button takes the initial focus.
                                ViewerAction(
                                    tvText("用户协议"),
                                    Modifier.focusRequester(first).tvBackOnUp(),
                                    onClick = { onLegal(false) }
                                )
                                ViewerAction(tvText("隐私政策"), onClick = { onLegal(true) })
                            }

                            // Home lists the three viewer options in a fixed order that matches
                            // the profileFocus indices 0, 1 and 2.
                            ViewerStep.Home -> {
                                Text(
                                    text = tvText("接下来谁看？"),
                                    fontSize = TvType.section,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = tvText("选择观看者，按提示继续。"),
                                    color = TvColors.muted,
                                    fontSize = TvType.caption,
                                    lineHeight = TvType.captionLine
                                )
                                (listOf("CHILD", "SHARED", "ADULT")).forEachIndexed { index, option ->
                                    val name = viewerName(option)
                                    // The ADULT hint depends on the current state. It reads
                                    // "adjust" during an adult session, mentions PIN verification
                                    // when one is required, and otherwise says viewing starts
                                    // straight after choosing.
                                    val choiceHint = when (option) {
                                        "CHILD" -> "按儿童约定计时"
                                        "SHARED" -> "一起观看，计入儿童额度"
                                        else -> if (adult) {
                                            "调整本次观看时间"
                                        } else if (requirePin) {
                                            "选择时长后，验证家长密码"
                                        } else {
                                            "选择时长后，即可开始"
                                        }
                                    }
                                    // 当前观看者获得初始焦点；尚未确认时默认落在儿童
                                    val focused = option == category || (category == "UNCONFIRMED" && option == "CHILD")
                                    // The option equal to category is shown as selected. The
                                    // choices form a vertical chain (CHILD, SHARED, ADULT), and
                                    // below ADULT focus goes to the end button during adult
                                    // viewing, since it exists only then, and otherwise to parent
                                    // management.
                                    ViewerChoice(
                                        name,
                                        tvText(choiceHint),
                                        category == option,
                                        if (option == "SHARED") 2 else 1,
                                        !busy,
                                        Modifier
                                            .focusRequester(profileFocus[index])
                                            .tvBackOnUp(index == 0)
                                            .focusProperties {
                                                // CHILD, at index 0, has no up target of its own and
                                                // uses default focus search.
                                                up = if (index > 0) profileFocus[index - 1] else FocusRequester.Default
                                                down = if (index < 2) {
                                                    profileFocus[index + 1]
                                                } else if (!adult) {
                                                    manageFocus
                                                } else {
                                                    endFocus
                                                }
                                            }
                                            .then(if (focused) Modifier.focusRequester(first) else Modifier)
                                    ) {
                                        // The click passes the snapshots category, adult and
                                        // appointment together with the shared holders.
                                        // viewerChoose decides whether to close, open Duration,
                                        // switch at once or ask for confirmation.
                                        viewerChoose(
                                            category, onClose, adult, appointment, busyState, messageState, stepState,
                                            targetState, control, statusState, infoState, requirePinState,
                                            focusRevisionState, option
                                        )
                                    }
                                }
                                // The end button exists only during adult viewing. It makes no
                                // call itself: it sets target to UNCONFIRMED and opens the Handoff
                                // confirmation.
                                if (adult) {
                                    ViewerAction(
                                        tvText("结束大人观看"),
                                        Modifier
                                            .focusRequester(endFocus)
                                            .focusProperties {
                                                up = profileFocus[2]
                                                down = manageFocus
                                            },
                                        enabled = !busy,
                                        onClick = {
                                            target = "UNCONFIRMED"
                                            step = ViewerStep.Handoff
                                        }
                                    )
                                }
                            }

                            else -> {}
                        }
                    }
                    // The action box holds the step's commit and cancel buttons, outside the
                    // scrolling area.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(0.5.dp, TvColors.controlBorder, RoundedCornerShape(14.dp))
                            .padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        when (step) {
                            ViewerStep.Duration -> {
                                // The chosen length is repeated next to the start button, in
                                // tabular digits like the Custom display.
                                Text(
                                    text = tvText("本次观看 {0}", viewerDurationLabel(seconds)),
                                    fontSize = TvType.body,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = TvType.bodyLine,
                                    style = TextStyle(fontFeatureSettings = "tnum")
                                )
                                // The label shows progress while busy. Otherwise it names PIN
                                // verification when a PIN is required.
                                ViewerAction(
                                    tvText(
                                        if (busy) "正在开启…" else if (
                                            requirePin
                                        ) "验证家长密码并开始" else "开始大人观看"
                                    ),
                                    Modifier
                                        .focusRequester(actionFocus)
                                        .focusProperties {
                                            // Up returns to the window toggle when it is shown,
                                            // and otherwise to the custom button.
                                            up = if (windowLabel == null) customFocus else windowFocus
                                        },
                                    filled = true,
                                    enabled = !busy,
                                    onClick = {
                                        message = ""
                                        if (requirePin) {
                                            // When a PIN is required, the call is deferred. The
                                            // screen swaps in the PIN pad on the Pin step and
                                            // starts viewing from its onVerified.
                                            step = ViewerStep.Pin
                                        } else {
                                            // busy is set before the call, so back and the other
                                            // step buttons stay frozen until the callback runs.
                                            busy = true
                                            // The window argument follows the same null or -1 rule
                                            // as the PIN path. The result goes to a
                                            // ViewerCompletion built from the same holders.
                                            control.beginAdultWithoutPin(seconds, if (useWindow) null else -1) { result ->
                                                ViewerCompletion(
                                                    busyState, control, statusState, infoState, requirePinState,
                                                    messageState, stepState, returnToActionState, focusRevisionState
                                                )(result)
                                            }
                                        }
                                    }
                                )
                                // Cancel on Duration goes through viewerBack, which leads to Home.
                                ViewerAction(
                                    tvText("取消"),
                                    enabled = !busy,
                                    onClick = {
                                        viewerBack(onClose, busyState, messageState, stepState, returnToCustomState, returnToActionState)
                                    }
                                )
                            }

                            // "Use" copies the minutes back as seconds and sets returnToAction, so
                            // after returning to Duration the focus effect lands on the start
                            // button. For example, 90 minutes becomes 5400 seconds.
                            ViewerStep.Custom -> {
                                ViewerAction(
                                    tvText("使用此时长"),
                                    filled = true,
                                    onClick = {
                                        seconds = customMinutes * 60
                                        returnToAction = true
                                        step = ViewerStep.Duration
                                    }
                                )
                                // Cancel on Custom goes back to Duration with focus on the custom
                                // button and leaves seconds unchanged.
                                ViewerAction(
                                    tvText("取消"),
                                    onClick = {
                                        viewerBack(onClose, busyState, messageState, stepState, returnToCustomState, returnToActionState)
                                    }
                                )
                            }

                            // The confirm button carries first. It passes the current target to
                            // viewerHandoff, which itself ignores presses while busy.
                            ViewerStep.Handoff -> {
                                ViewerAction(
                                    tvText(
                                        if (busy) "正在切换…" else if (
                                            target ==
                                                "UNCONFIRMED"
                                        ) "确认结束大人观看" else "确认切换为{0}",
                                        handoffLabel
                                    ),
                                    Modifier.focusRequester(first),
                                    filled = true,
                                    enabled = !busy,
                                    onClick = {
                                        viewerHandoff(
                                            control, busyState, messageState, statusState, infoState,
                                            requirePinState, stepState, focusRevisionState, target
                                        )
                                    }
                                )
                                ViewerAction(
                                    tvText("取消"),
                                    enabled = !busy,
                                    onClick = {
                                        viewerBack(onClose, busyState, messageState, stepState, returnToCustomState, returnToActionState)
                                    }
                                )
                            }

                            // "Finish" closes the panel. "Change viewer" clears the message and
                            // returns to Home, where the refreshed category marks the new current
                            // viewer.
                            ViewerStep.Done -> {
                                ViewerAction(
                                    tvText("完成"),
                                    Modifier.focusRequester(first),
                                    filled = true,
                                    onClick = { onClose() }
                                )
                                ViewerAction(
                                    tvText("更换观看者"),
                                    onClick = {
                                        message = ""
                                        step = ViewerStep.Home
                                    }
                                )
                            }

                            // viewerBack maps Help to Home.
                            ViewerStep.Help -> {
                                ViewerAction(
                                    tvText("完成"),
                                    onClick = {
                                        viewerBack(onClose, busyState, messageState, stepState, returnToCustomState, returnToActionState)
                                    }
                                )
                            }

                            // The three buttons link to each other left and right. Up from each
                            // one goes to the last item above: the ADULT choice when no adult
                            // session runs, and the end button when one does.
                            ViewerStep.Home -> {
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    ViewerAction(
                                        tvText("观看方案"),
                                        Modifier
                                            .weight(1f)
                                            .focusRequester(plansFocus)
                                            .focusProperties {
                                                // Right from plans goes to manage. With no left link
                                                // set, default search is used from this edge.
                                                right = manageFocus
                                                up = if (!adult) profileFocus[2] else endFocus
                                            },
                                        enabled = !busy,
                                        onClick = { showPlans = true }
                                    )
                                    ViewerAction(
                                        tvText("家长管理"),
                                        Modifier
                                            .weight(1f)
                                            .focusRequester(manageFocus)
                                            .focusProperties {
                                                up = if (!adult) profileFocus[2] else endFocus
                                                right = helpFocus
                                                left = plansFocus
                                            },
                                        enabled = !busy,
                                        onClick = { onManage() }
                                    )
                                    ViewerAction(
                                        tvText("帮助与协议"),
                                        Modifier
                                            .weight(1f)
                                            .focusRequester(helpFocus)
                                            .focusProperties {
                                                up = if (!adult) profileFocus[2] else endFocus
                                                left = manageFocus
                                            },
                                        enabled = !busy,
                                        onClick = { step = ViewerStep.Help }
                                    )
                                }
                            }

                            else -> {}
                        }
                    }
                }
            }
            // The effect enters composition each time busy becomes true, so focus moves to the
            // progress panel while the step's buttons are disabled. The step-keyed focus effect
            // moves it back once a result changes the step or the revision.
            if (busy) {
                LaunchedEffect(Unit) { progressFocus.requestFocus() }
                TvReadPanel(
                    Modifier.focusRequester(progressFocus),
                    spacing = 8.dp
                ) {
                    Text(text = tvText("正在处理"), fontSize = TvType.body)
                }
            } else {
                TvRemoteHint()
            }
        }
    }
}

/**
 * The viewer panel as a screen: owns the state ViewerPanelContent renders, keeps it fresh once a second
 * while local actions are allowed, and shows the plans screen and the PIN pad in its place when
 * asked. onLegal gets true for the privacy policy and false for the user agreement.
 */
@Composable
fun ViewerPanelScreen(activity: Activity, onManage: () -> Unit, onLegal: (Boolean) -> Unit, onClose: () -> Unit) {
    // One LocalControl is remembered for the screen's lifetime and shared by the content, the poll
    // and the PIN path.
    val control = remember { LocalControl.get(activity) }
    // Both values are declared before the early return, so they keep their values while the plans
    // screen is shown.
    val showPlansState = remember { mutableStateOf(false) }
    var returnFromPlans by rememberSaveable { mutableStateOf(false) }
    // As in ViewerPanel, the state below is created after this return, so it starts fresh when the
    // plans screen closes; returnFromPlans carries the focus hint back.
    if (showPlansState.value) {
        // Closing the plans screen clears the flag and sets returnFromPlans, so the focus effect
        // puts focus back on the plans button.
        RulePlansScreen(activity) {
            showPlansState.value = false
            returnFromPlans = true
        }
        return
    }
    // The starting values are read from control once. After that the poll keeps status, info and
    // requirePin current, while seconds, customMinutes, useWindow and target change only through
    // the panel.
    val stepState = remember { mutableStateOf(ViewerStep.Home) }
    val statusState = remember { mutableStateOf(control.status()) }
    val infoState = remember { mutableStateOf(control.viewerInfo()) }
    val requirePinState = remember { mutableStateOf(control.viewerRequiresPin()) }
    val busyState = remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf("") }
    val returnToCustomState = remember { mutableStateOf(false) }
    val returnToActionState = remember { mutableStateOf(false) }
    // CHILD is only a starting value. viewerChoose and the end button set target before the
    // Handoff step is shown.
    val targetState = remember { mutableStateOf("CHILD") }
    val focusRevisionState = remember { mutableIntStateOf(0) }
    val secondsState = remember { mutableIntStateOf(control.viewerDefaultSeconds()) }
    // The initial custom minutes come from integer division of the default seconds, for example
    // 3600 seconds giving 60 minutes.
    val customMinutesState = remember { mutableIntStateOf(secondsState.intValue / 60) }
    // The stored window bound starts on only when a cutoff minute is stored.
    val useWindowState = remember { mutableStateOf(control.viewerCutoffMinute() != null) }
    val first = remember { FocusRequester() }
    val progressFocus = remember { FocusRequester() }
    val endFocus = remember { FocusRequester() }
    // There are three requesters, one each for CHILD, SHARED and ADULT, in the order of the Home
    // list.
    val profileFocus = remember { List(3) { FocusRequester() } }
    val customFocus = remember { FocusRequester() }
    // There is one requester per preset in the same order, so the index computed in the grid
    // addresses the matching button.
    val durationFocus = remember { AdultViewingDuration.presets.map { FocusRequester() } }
    val manageFocus = remember { FocusRequester() }
    val windowFocus = remember { FocusRequester() }
    val actionFocus = remember { FocusRequester() }
    val plansFocus = remember { FocusRequester() }
    val helpFocus = remember { FocusRequester() }
    val contentScroll = rememberScrollState()
    val sideScroll = rememberScrollState()
    // Reading the holder values here makes the screen recompose when they change, which rebuilds
    // the content with fresh snapshots.
    val step = stepState.value
    val status = statusState.value
    val info = infoState.value
    // A missing category gives UNCONFIRMED, which matches no option.
    val category = info.optString("category", "UNCONFIRMED")
    // optJSONObject returns null when the key is missing or does not hold an object, and that
    // hides the appointment panel and warnings.
    val appointment = info.optJSONObject("appointment")

    // Re-reads the household state every second until local actions are no longer allowed.
    LaunchedEffect(Unit) {
        // The poll also runs while the PIN pad is shown, because it is composed before that
        // return. It is cancelled while the plans screen is shown, because it sits after the plans
        // return.
        val authority = ServiceAuthority.get(activity)
        while (authority.localActionsAllowed()) {
            refresh(control, statusState, infoState, requirePinState)
            delay(1000)
        }
        // The panel closes once the loop ends, meaning the authority no longer allows local
        // actions.
        onClose()
    }
    // The PIN pad is an Android view, so the Pin step is skipped. One frame is awaited so the new
    // buttons' requesters are attached. Priority is plans, then the start action, then the custom
    // button, then the step's first control.
    LaunchedEffect(step, focusRevisionState.intValue) {
        if (step == ViewerStep.Pin) return@LaunchedEffect
        // Both columns go back to the top, so a new step never opens partway down.
        contentScroll.scrollTo(0)
        sideScroll.scrollTo(0)
        withFrameNanos { }
        // returnFromPlans is cleared after use, so later step changes fall through to the other
        // cases.
        if (returnFromPlans) {
            plansFocus.tryTvFocus()
            returnFromPlans = false
        } else if (step == ViewerStep.Duration && returnToActionState.value) {
            actionFocus.tryTvFocus()
        } else if (step == ViewerStep.Duration && returnToCustomState.value) {
            customFocus.tryTvFocus()
        } else {
            first.tryTvFocus()
        }
        // Both hints are cleared after every run, so each one applies only once. For example,
        // backing out of Custom focuses the custom button, and a later step change then uses
        // first.
        returnToActionState.value = false
        returnToCustomState.value = false
    }
    // FLAG_SECURE is set only while the PIN pad is up, which keeps its contents out of screenshots
    // and non-secure displays. It is cleared on every other step and when the effect is disposed.
    DisposableEffect(step) {
        if (step == ViewerStep.Pin) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
    // System back follows the same step mapping as the on-screen back and Cancel buttons.
    BackHandler { viewerBack(onClose, busyState, messageState, stepState, returnToCustomState, returnToActionState) }

    // On the Pin step the PIN pad replaces the panel. The effects and the poll above stay
    // composed.
    if (step == ViewerStep.Pin) return ParentPinScreen(
        activity = activity,
        cloudPin = false,
        purpose = tvText("验证后开始大人观看"),
        note = tvText("本次 {0}。验证成功后立即生效，不扣儿童额度。", viewerDurationLabel(secondsState.intValue)),
        onBack = { if (!busyState.value) { returnToActionState.value = true; stepState.value = ViewerStep.Duration } },
        onVerified = {
            if (!busyState.value) {
                // busy is set before the call so that a repeated verification or a back press
                // cannot start a second session.
                busyState.value = true
                // null keeps the stored window bound, -1 ends by the chosen length only.
                control.beginAdultWithPin(
                    secondsState.intValue,
                    if (useWindowState.value) null else -1,
                    ViewerCompletion(
                        busyState, control, statusState, infoState, requirePinState,
                        messageState, stepState, returnToActionState, focusRevisionState
                    )
                )
            }
        }
    )

    // The device time zone is used both for the expiry clock and for the zone label.
    val zone = control.deviceTimezone()
    // optString gives the stored expiry text, which clock formats for display in the device zone.
    val until = clock(zone, status.optString("viewerExpiresAt"))
    // The offset shown is the one in force at the appointment start, else at the viewer expiry,
    // else now.
    val zoneLabel = tvTimezoneLabel(zone, runCatching {
        viewingInstant(appointment?.optString("startsAt") ?: status.optString("viewerExpiresAt"))
    }.getOrDefault(Instant.now()))
    // The window label is asked for only on Duration. On other steps it stays null, which also
    // hides the toggle and changes the custom button's down link.
    val windowLabel = if (step == ViewerStep.Duration) control.viewerWindowLabel() else null
    // Any target other than CHILD gets the shared label.
    val handoffLabel = tvText(if (targetState.value == "CHILD") "小朋友观看" else "一起观看")
    // The content is built and invoked inside TvBackScope on every recomposition of the screen.
    TvBackScope {
        ViewerPanelContent(
            progressFocus, onClose, stepState, requirePinState, busyState, messageState,
            returnToCustomState, returnToActionState, sideScroll, appointment, category,
            category == "ADULT", until, zoneLabel, statusState, control, zone, infoState,
            contentScroll, endFocus, profileFocus, customFocus, durationFocus, windowLabel, first,
            handoffLabel, onLegal, manageFocus, targetState, focusRevisionState, secondsState,
            windowFocus, actionFocus, customMinutesState, useWindowState, plansFocus, onManage,
            helpFocus, showPlansState
        )()
    }
}

/** Re-reads the status, the viewer and the PIN requirement into the panel's state. */
internal fun refresh(
    control: LocalControl,
    status: MutableState<JSONObject>,
    info: MutableState<JSONObject>,
    requirePin: MutableState<Boolean>
) {
    // The three holders are assigned one after another. Each assignment notifies readers, and a
    // snapshot read between them could see a new status with the old viewer info.
    status.value = control.status()
    info.value = control.viewerInfo()
    requirePin.value = control.viewerRequiresPin()
}

/**
 * Back inside the panel. Navigation is frozen while a call is pending, so its result lands on the
 * screen that issued it. Home and Done close the panel; Custom and Pin return to Duration; the
 * other steps return to Home.
 */
internal fun viewerBack(
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    step: MutableState<ViewerStep>,
    returnToCustom: MutableState<Boolean>,
    returnToAction: MutableState<Boolean>
) {
    // The check comes first, so nothing changes while a call is pending, including the message.
    if (busy.value) return
    message.value = ""
    step.value = when (step.value) {
        ViewerStep.Custom -> {
            // The hint makes the focus effect land on the custom button when Duration reappears.
            returnToCustom.value = true
            ViewerStep.Duration
        }
        ViewerStep.Pin -> {
            // Leaving the PIN pad sets the hint for the start button, which is the control that
            // opened the pad.
            returnToAction.value = true
            ViewerStep.Duration
        }
        ViewerStep.Home, ViewerStep.Done -> {
            // The return skips the step assignment, so the step keeps its value while the panel
            // closes.
            onClose()
            return
        }
        else -> ViewerStep.Home
    }
}

/**
 * Result of starting adult viewing. A null code means success. LOCAL_PIN_REQUIRED sends the user
 * to the PIN pad. Any other code returns to the duration step with focus on the start action.
 */
internal fun completed(
    busy: MutableState<Boolean>,
    control: LocalControl,
    status: MutableState<JSONObject>,
    info: MutableState<JSONObject>,
    requirePin: MutableState<Boolean>,
    message: MutableState<String>,
    step: MutableState<ViewerStep>,
    returnToAction: MutableState<Boolean>,
    focusRevision: MutableIntState,
    code: String?
) {
    // busy is cleared and the state refreshed before branching, so each outcome below renders with
    // current data.
    busy.value = false
    refresh(control, status, info, requirePin)
    if (code == null) {
        message.value = tvText("大人观看已开始，不扣儿童额度。")
        step.value = ViewerStep.Done
        return
    }
    if (code == "LOCAL_PIN_REQUIRED") {
        // requirePin is set after refresh, so it overrides the value just read and the PIN pad
        // opens whatever that read returned.
        requirePin.value = true
        step.value = ViewerStep.Pin
        return
    }
    // On any other code the user lands back on Duration from whichever step started the call,
    // including Pin.
    message.value = errorText(code)
    returnToAction.value = true
    // The revision bump reruns the focus effect even when the step is already Duration, because
    // writing the same step value would not restart an effect keyed on it.
    focusRevision.intValue += 1
    step.value = ViewerStep.Duration
}

/** Hands the TV to CHILD or SHARED, or ends adult viewing with UNCONFIRMED. */
internal fun viewerHandoff(
    control: LocalControl,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    status: MutableState<JSONObject>,
    info: MutableState<JSONObject>,
    requirePin: MutableState<Boolean>,
    step: MutableState<ViewerStep>,
    focusRevision: MutableIntState,
    target: String
) {
    // busy is set before the call, and the other guarded functions return early until the callback
    // clears it.
    if (busy.value) return
    busy.value = true
    message.value = ""
    control.handoffViewer(target) { error ->
        busy.value = false
        // The state is refreshed before the result is shown, so Done reflects the new viewer.
        refresh(control, status, info, requirePin)
        if (error == null) {
            // The text follows the target: CHILD and SHARED name the new viewer, and UNCONFIRMED
            // reports that adult viewing ended.
            message.value = tvText(
                if (target == "CHILD") "已切换为小朋友观看"
                else if (target == "SHARED") "已切换为一起观看"
                else "大人观看已结束"
            )
            step.value = ViewerStep.Done
        } else {
            // On error the step stays on Handoff with the message shown. The revision bump puts
            // focus back on the confirm button.
            message.value = errorText(error)
            focusRevision.intValue += 1
        }
    }
}

/**
 * A viewer chosen on the Home step. ADULT always opens the duration step; the current viewer
 * closes the panel without a call; CHILD or SHARED switch at once unless an adult session or an
 * appointment needs the Handoff confirmation first.
 */
internal fun viewerChoose(
    category: String,
    onClose: () -> Unit,
    adult: Boolean,
    appointment: JSONObject?,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    step: MutableState<ViewerStep>,
    target: MutableState<String>,
    control: LocalControl,
    status: MutableState<JSONObject>,
    info: MutableState<JSONObject>,
    requirePin: MutableState<Boolean>,
    focusRevision: MutableIntState,
    option: String
) {
    // Only the busy check comes before the message is cleared, so a pending call keeps its
    // message.
    if (busy.value) return
    message.value = ""
    // ADULT is checked before the current-category test, so during adult viewing choosing ADULT
    // opens Duration to adjust the length instead of closing the panel.
    if (option == "ADULT") {
        step.value = ViewerStep.Duration
        return
    }
    // Choosing the current viewer closes the panel without any call.
    if (option == category) {
        onClose()
        return
    }
    target.value = option
    // The switch happens at once only when no adult session runs and no appointment exists. For
    // example, going from UNCONFIRMED to CHILD with no appointment calls viewerHandoff directly.
    if (!adult && appointment == null) {
        viewerHandoff(control, busy, message, status, info, requirePin, step, focusRevision, option)
        return
    }
    // An adult session or an existing appointment requires the Handoff confirmation, because
    // switching ends the session or cancels the appointment.
    step.value = ViewerStep.Handoff
}
