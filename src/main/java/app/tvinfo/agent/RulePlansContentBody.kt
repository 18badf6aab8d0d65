/*
 * Draws the rule-plans screen for a TV: a header, then, when not compact, a summary row, a divider
 * and a footer with remote hints and the timezone note. The middle area depends on the plan data.
 * If it reports "available", a left list of sections sits beside a scrollable detail column.
 * Otherwise a read-only panel is shown. The caller owns all state and focus requesters, and this
 * body only reads and writes them; the selected index in section drives both the highlighted
 * navigation item and the detail content.
 */
package app.tvinfo.agent

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import org.json.JSONObject

/**
 * Stateless body whose result depends only on its arguments; data may be null, which is treated
 * the same as a plan that is not available.
 */
@Composable
internal fun RulePlansContentBody(
    window: TvWindowLayout,
    compact: Boolean,
    television: String,
    onClose: () -> Unit,
    data: JSONObject?,
    unavailableFocus: FocusRequester,
    scroll: ScrollState,
    contentFocus: FocusRequester,
    navigation: TvSectionNavigation,
    section: MutableIntState,
    sectionFocus: List<FocusRequester>,
    contentFocused: MutableState<Boolean>,
    detailFocus: FocusRequester,
    weekFocus: List<FocusRequester>,
    dayEntry: MutableIntState,
    timezone: String,
    day: MutableIntState,
    context: Context,
) {
    // Compact mode cuts the vertical padding from 24dp to 16dp, and every optional row below is
    // also skipped when compact.
    Column(Modifier.fillMaxSize().background(TvColors.background).padding(horizontal = window.horizontalPadding, vertical = if (compact) 16.dp else 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A blank television name falls back to a fixed label, so the subtitle never ends in an
        // empty segment.
        TvPageHeader(tvText("观看方案"), "${tvText("应用名称")} / ${television.ifBlank { tvText("家庭共享") }}", onBack = onClose)
        if (!compact) Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The applied badge appears only when all five checks pass: data is non-null,
            // available and clockTrusted are true, retainedRuleLock is false, and
            // ruleSuppressedUntil is blank. If any check fails, the name is stacked over a status
            // line instead. In that branch data can still be null when it reaches planSummaryName
            // and planSummaryStatus.
            TvSymbolView(TvSymbol.Calendar); if (data!=null && data.optBoolean("available") && data.optBoolean("clockTrusted") && !data.optBoolean("retainedRuleLock") && data.optString("ruleSuppressedUntil").isBlank()) { Text(planSummaryName(data, JSONObject()), Modifier.weight(1f), fontSize = TvType.section, lineHeight = TvType.sectionLine, onTextLayout = { TvLayoutDiagnostics.text("rules.name", it, TvType.section.value) }); Text(tvText("本机已应用"), Modifier.background(TvColors.accentSoft, RoundedCornerShape(16.dp)).padding(horizontal = 10.dp, vertical = 4.dp), color = TvColors.accent, fontSize = TvType.caption, lineHeight = TvType.captionLine) } else Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(planSummaryName(data, JSONObject()), fontSize = TvType.section, lineHeight = TvType.sectionLine, onTextLayout = { TvLayoutDiagnostics.text("rules.name", it, TvType.section.value) }); Text(planSummaryStatus(data), color = tvCardMuted(), fontSize = TvType.caption, lineHeight = TvType.captionLine) }
            Text(tvText("在家长手机管理"), color = tvCardMuted(), fontSize = TvType.caption, lineHeight = TvType.captionLine)
        }
        if (!compact) Box(Modifier.fillMaxWidth().height(0.5.dp).background(TvColors.controlBorder))
        // The split layout requires available to be true, whatever the clock or lock flags say.
        if (data!=null && data.optBoolean("available")) Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.width(168.dp).padding(4.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // icons is indexed by the position in ruleSections, and so is sectionFocus, so
                // both lists need at least as many entries as ruleSections. Only the first item
                // passes true to tvBackOnUp. Pressing right moves into the content through
                // navigation.enter, and selecting an item resets navigation before it changes the
                // section.
                val icons = listOf(TvSymbol.Calendar, TvSymbol.Shield, TvSymbol.Windows, TvSymbol.Apps, TvSymbol.Person); ruleSections.forEachIndexed { index, item -> TvNavigationItem(tvText(item), icons[index], section.intValue==index, Modifier.testTag("rules.nav.$index").focusRequester(sectionFocus[index]).tvBackOnUp(index==0).moveTvFocus(Key.DirectionRight) { navigation.enter(index) }) { navigation.reset(); section.intValue = index } }
            }
            // Keyed by section so the detail column is rebuilt when the selected section changes
            key(section.intValue) {
                // hasFocus is true when any descendant is focused, so contentFocused stays true
                // while focus moves inside the column. Pressing left returns focus to the
                // navigation item of the section that is currently selected.
                TvScrollColumn(scroll, Modifier.weight(1f).padding(4.dp).focusRequester(contentFocus).onFocusChanged { contentFocused.value = it.hasFocus }.focusGroup().moveTvFocus(Key.DirectionLeft) { navigation.target(section.intValue).tryTvFocus() }, Arrangement.spacedBy(8.dp)) {
                    // The detail column receives the same section, day and dayEntry states, so
                    // changes made there feed back into this screen.
                    RulePlansDetailColumn(data, detailFocus, weekFocus, scroll, compact, section, day, dayEntry, navigation, context, timezone)
                }
            }
        } else TvReadPanel(Modifier.weight(1f).focusRequester(unavailableFocus).tvBackOnUp()) {
            Text(tvText("请在家长手机上管理方案"), maxLines = 1, overflow = TextOverflow.Ellipsis); Spacer(Modifier.height(12.dp)); Text(tvText("家庭联网、时钟或设备版本同步后，这里显示父母统一设定，只读。"), color = tvCardMuted(), fontSize = TvType.body, lineHeight = TvType.bodyLine)
        }
        // The footer is laid out top-aligned, so a multi-line timezone note does not shift the
        // hint.
        if (!compact) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) { TvRemoteHint(Modifier.weight(1f)); RuleTimezoneNote(timezone) }
    }
}
