/*
 * Builds the Compose overview screen for the TV agent: it turns connection states into status
 * text, lays out summary cards for today's usage, the watching plan and the child rules, and draws
 * the management side navigation. TvOverviewContent reads the optional plan JSON to build the
 * daily and weekly caption strings. It then stacks its cards or places them side by side depending
 * on the available width. One remembered map of FocusRequesters is shared with usageCard and
 * childCard, so focus can be put back on a card after navigation or after the usage explanation
 * closes. TvOverviewCards is a separate two-card layout that is fed usage JSON and precomputed
 * connection strings.
 */
package app.tvinfo.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import app.tvinfo.core.ServerConnection
import org.json.JSONObject

/**
 * Gives each ServerConnection value its status label through tvText; because the when is used as
 * an expression it must cover every enum value, so a new state cannot compile until it gets a
 * label here.
 */
internal fun tvConnectionStateLabel(state: ServerConnection): String = tvText(
    when (state) {
        ServerConnection.UNPAIRED -> "尚未配对"
        ServerConnection.CONNECTED -> "已连接服务"
        ServerConnection.CONNECTING -> "正在连接服务"
        ServerConnection.UNREACHABLE -> "暂时无法连接服务"
        ServerConnection.PAUSED -> "连接已暂停"
        ServerConnection.RECONNECT -> "需要重新连接家庭"
    },
)

/**
 * Gives the hint line shown under the label, keyed by the same states as tvConnectionStateLabel.
 */
internal fun tvOverviewConnectionHint(state: ServerConnection): String = tvText(
    when (state) {
        ServerConnection.CONNECTED -> "可接收手机提醒。"
        ServerConnection.CONNECTING -> "正在确认连接，请稍候。"
        ServerConnection.UNREACHABLE -> "请检查网络，将自动重试。"
        ServerConnection.PAUSED -> "恢复连接后可接收提醒。"
        ServerConnection.RECONNECT -> "请前往家庭连接重新配对。"
        ServerConnection.UNPAIRED -> "配对后即可接收提醒。"
    },
)

/**
 * The two cards share the row by equal weight, and height(IntrinsicSize.Min) on the Row with
 * fillMaxHeight on each Column makes both cards as tall as the taller one.
 */
@Composable
internal fun TvOverviewCards(
    usage: JSONObject,
    television: String,
    connectionLabel: String,
    connectionHint: String,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Below 520dp both cards switch to 12dp padding and smaller value fonts.
        val compact = maxWidth < 520.dp
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                Modifier.weight(1f).fillMaxHeight().background(TvColors.surface, RoundedCornerShape(12.dp)).padding(if (compact) 12.dp else 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    tvText("今日使用时间"),
                    color = TvColors.muted,
                    fontSize = TvType.caption,
                    lineHeight = TvType.captionLine,
                    onTextLayout = { TvLayoutDiagnostics.text("overview.usage.label", it, TvType.caption.value) },
                )
                // Picks the size from the text being shown: with usageAvailable false (also when
                // the key is missing, since optBoolean defaults to false) the shorter unauthorized
                // text gets section size at any width; otherwise compact gives page size and wide
                // gives metric size.
                val usageSize = when { !usage.optBoolean("usageAvailable") -> TvType.section; compact -> TvType.page; else -> TvType.metric }
                // The tnum font feature gives digits equal widths, so the duration does not shift
                // sideways as it changes.
                Text(
                    if (usage.optBoolean("usageAvailable")) tvDuration(usage.optLong("deviceDailySeconds"), false) else tvText("尚未授权"),
                    fontSize = usageSize,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = TvType.metricLine,
                    onTextLayout = { TvLayoutDiagnostics.text("overview.usage.value", it, usageSize.value) },
                    style = TvType.textStyle.copy(fontFeatureSettings = "tnum"),
                )
                Text(tvText("整台电视的应用用量"), color = TvColors.muted, fontSize = TvType.caption, lineHeight = TvType.captionLine)
            }
            Column(
                Modifier.weight(1f).fillMaxHeight().background(TvColors.surface, RoundedCornerShape(12.dp)).padding(if (compact) 12.dp else 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    tvText("电视连接状态"),
                    color = TvColors.muted,
                    fontSize = TvType.caption,
                    lineHeight = TvType.captionLine,
                    onTextLayout = { TvLayoutDiagnostics.text("overview.connection.label", it, TvType.caption.value) },
                )
                // heightIn keeps at least 40dp for the status value; the diagnostics callback
                // recomputes the same compact-dependent size that the font uses.
                Text(
                    connectionLabel,
                    modifier = Modifier.heightIn(min = 40.dp),
                    fontSize = if (compact) TvType.body else TvType.section,
                    fontWeight = FontWeight.Medium,
                    lineHeight = TvType.sectionLine,
                    onTextLayout = { TvLayoutDiagnostics.text("overview.connection.value", it, (if (compact) TvType.body else TvType.section).value) },
                )
                // The television name is shown only when it is non-blank, and it is cut to one
                // line with an ellipsis.
                if (television.isNotBlank()) Text(
                    television,
                    color = TvColors.muted,
                    fontSize = TvType.caption,
                    lineHeight = TvType.captionLine,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(connectionHint, color = TvColors.muted, fontSize = TvType.caption, lineHeight = TvType.captionLine, onTextLayout = { TvLayoutDiagnostics.text("overview.connection.hint", it, TvType.caption.value) })
            }
        }
    }
}

@Composable
fun TvOverviewContent(
    usage: JSONObject, defaultCategory: String, isConnected: Boolean, paired: Boolean,
    television: String, connectionLabel: String, connectionHint: String,
    onReturn: () -> Unit, onConnect: () -> Unit, onViewer: () -> Unit, onRules: () -> Unit, onPermissions: () -> Unit,
    requester: FocusRequester = FocusRequester.Default,
    updateOffer: @Composable () -> Unit = {},
    plan: JSONObject? = null,
    onSummaryRules: () -> Unit = onRules,
    restoreTarget: String? = null,
    onRestoreConsumed: () -> Unit = {},
    /** 为 false 时不显示更换观看者按钮。 */
    canChangeViewer: Boolean = true,
) {
    // remember keeps the same requesters across recompositions; the keys plan, usage and child
    // must match every getValue call, which throws on a missing key.
    val cards = remember { listOf("plan", "usage", "child").associateWith { FocusRequester() } }
    // Kept as a MutableState rather than only a delegated var so that usageCard can set it to true
    // while this function reads it through explainUsage.
    val explain = remember { mutableStateOf(false) }
    var explainUsage by explain
    // 等待一帧后把焦点还原到指定卡片
    LaunchedEffect(restoreTarget) {
        // The effect runs again only when restoreTarget changes; a null or unknown key yields null
        // from get, so no focus is requested and onRestoreConsumed is not called.
        restoreTarget?.let(cards::get)?.let { target ->
            withFrameNanos {}; target.requestFocus(); onRestoreConsumed()
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // settings is non-null only when a plan is given, its available flag is true, and it holds
        // a settings object.
        val settings = plan?.takeIf { it.optBoolean("available") }?.optJSONObject("settings")
        // While disconnected the plan card shows the paused text instead of calling
        // planSummaryName and planSummaryStatus.
        TvSummaryCard("overview.plan", tvText("观看方案"), if (isConnected) planSummaryName(plan, usage) else tvText("观看约定已暂停"), if (isConnected) planSummaryStatus(plan) else tvText("查看完整方案"), TvSymbol.Calendar, Modifier.focusRequester(cards.getValue("plan")).focusProperties { left = requester }, note = tvText("查看完整方案"), onClick = onRules)
        // Order of cases: disconnected gives the paused text, missing settings gives the
        // not-yet-synced text, and a dailySeconds of 0 (also when the key is missing, since
        // optLong defaults to 0) means unlimited. For example, 7200 is formatted by
        // tvDuration(7200, false).
        val dailyText = if (!isConnected) tvText("观看约定已暂停") else settings?.let { tvText("每日上限") + " · " + if (it.optLong("dailySeconds") == 0L) tvText("不限制") else tvDuration(it.optLong("dailySeconds"), false) } ?: tvText("尚未同步观看方案")
        // A missing settings object counts as 0 seconds, which makes the mode OFF below.
        val continuousSeconds = settings?.optLong("continuousSeconds") ?: 0L
        // A zero continuous limit forces OFF whatever mode is stored. optString returns an empty
        // string when continuousMode is absent, so only a missing nested plan object falls back to
        // HARD_LIMIT, and an empty mode still takes the lock branch below.
        val continuousMode = when { continuousSeconds == 0L -> "OFF"; settings != null -> settings.optJSONObject("plan")?.optString("continuousMode") ?: "HARD_LIMIT"; else -> "HARD_LIMIT" }
        // Builds limit, continuous rule and duration joined by dots. For example, weeklySeconds 0,
        // mode TIMED_REST and continuousSeconds 3600 give the unlimited weekly text followed by a
        // rest-after text that uses tvDuration(3600, false).
        val weeklyText = if (!isConnected) tvText("请在手机确认服务并启用这台电视；联网后自动生效。") else settings?.let { tvText("每周上限") + " · " + (if (it.optLong("weeklySeconds") == 0L) tvText("不限制") else tvDuration(it.optLong("weeklySeconds"), false)) + " · " + when (continuousMode) { "OFF" -> tvText("连续观看不限制"); "TIMED_REST" -> tvText("{0} 后休息", tvDuration(continuousSeconds, false)); else -> tvText("{0} 后锁定", tvDuration(continuousSeconds, false)) } } ?: tvText("方案统一在家长手机管理")

        // Uses the same 520dp breakpoint as TvOverviewCards.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // 窄屏时上下排列，宽屏时两张卡片并排
            if (maxWidth < 520.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Both helpers get the same cards map and requester, so restore and
                    // explanation focus calls reach these cards in either layout.
                    usageCard(usage, cards, requester, explain, Modifier.fillMaxWidth())
                    childCard(dailyText, weeklyText, cards, requester, onSummaryRules, Modifier.fillMaxWidth())
                }
            } else {
                // As in TvOverviewCards, IntrinsicSize.Min with fillMaxHeight keeps the two
                // side-by-side cards the same height.
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    usageCard(usage, cards, requester, explain, Modifier.weight(1f).fillMaxHeight())
                    childCard(dailyText, weeklyText, cards, requester, onSummaryRules, Modifier.weight(1f).fillMaxHeight())
                }
            }
        }

        Text(tvText("摘要仅用于快速了解，完整限制请进入详情。"), color = TvColors.muted, fontSize = TvType.caption, lineHeight = TvType.captionLine)

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The label and the click handler both come from paired, so they always agree.
                ProbeButton(if (paired) tvText("返回观看") else tvText("连接我的家庭"), Modifier.focusProperties { left = requester }, tone = TvActionTone.Primary, onClick = if (paired) onReturn else onConnect)
            }
            // The viewer button appears only when the service is connected and the caller allows
            // changing the viewer.
            if (isConnected && canChangeViewer) Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { ProbeButton(tvText("更换观看者"), onClick = onViewer) }
        }
        // The caller's update slot is drawn last, under the action buttons.
        updateOffer()
    }
    // The explanation is drawn outside the Column; closing it clears the flag and sends focus back
    // to the usage card that opened it.
    if (explainUsage) TvSummaryExplanation { explainUsage = false; cards.getValue("usage").requestFocus() }
}

/**
 * Shows the same usage value as TvOverviewCards, and a click only sets the shared explain state to
 * true; the targets map must contain a usage key.
 */
@Composable
internal fun usageCard(usage: JSONObject, targets: Map<String, FocusRequester>, navigationReturn: FocusRequester, explain: MutableState<Boolean>, modifier: Modifier) {
    TvSummaryCard("overview.usage", tvText("今日使用时间"), if (usage.optBoolean("usageAvailable")) tvDuration(usage.optLong("deviceDailySeconds"), false) else tvText("尚未授权"), tvText("整台电视的应用用量"), TvSymbol.Television, modifier.focusRequester(targets.getValue("usage")).focusProperties { left = navigationReturn }, note = tvText("了解统计口径"), onClick = { explain.value = true })
}

/**
 * Shows the prebuilt daily and weekly strings, registers the child requester, and opens the rules
 * through onRules.
 */
@Composable
internal fun childCard(value: String, caption: String, targets: Map<String, FocusRequester>, navigationReturn: FocusRequester, onRules: () -> Unit, modifier: Modifier) {
    TvSummaryCard("overview.child", tvText("孩子约定"), value, caption, TvSymbol.Shield, modifier.focusRequester(targets.getValue("child")).focusProperties { left = navigationReturn }, note = tvText("查看完整约定"), onClick = onRules)
}

/**
 * labels and icons are parallel lists read by the same index, and navigation.rail must have at
 * least as many entries as there are labels.
 */
@Composable
internal fun TvManagementNavigation(selected: Int, navigation: TvSectionNavigation, onSection: (Int) -> Unit) {
    val labels = listOf(tvText("概览"), tvText("家庭连接"), tvText("观看方案"), tvText("授权与帮助"), tvText("设置"))
    val icons = listOf(TvSymbol.Television, TvSymbol.Connection, TvSymbol.Calendar, TvSymbol.Shield, TvSymbol.Settings)
    // The rail is fixed at 168dp wide and scrolls, so every item stays reachable on short screens.
    Column(Modifier.width(168.dp).padding(4.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        labels.forEachIndexed { index, item -> val icon = icons[index]
            // Only the first item passes true to tvBackOnUp, and pressing right hands off to
            // navigation.enter with that item's index.
            val focus = Modifier.testTag("management.nav.$index").focusRequester(navigation.rail[index])
                .tvBackOnUp(index == 0)
                .moveTvFocus(Key.DirectionRight) { navigation.enter(index) }
            // navigation.reset runs before onSection, so the section change sees the navigation
            // already reset.
            TvNavigationItem(item, icon, selected == index, focus) { navigation.reset(); onSection(index) }
        }
    }
}
