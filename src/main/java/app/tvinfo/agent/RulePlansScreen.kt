/*
 * Builds the read-only rule plans screen and the helpers it draws with. RulePlansScreen polls
 * control.rulePreview() on the IO dispatcher every two seconds and stores the JSON in state. While
 * the screen is shown it sets FLAG_SECURE on the activity window and restores the earlier flag
 * state on dispose. RulePlansContent owns the section, day and focus state, routes back presses,
 * and hands all of it to RulePlansContentBody. The remaining functions turn minutes, seconds and
 * weekday lists into labels, merge JSON time windows, and draw single notes, time segments and
 * summary rows.
 */
package app.tvinfo.agent

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import app.tvinfo.core.RuleDaySegment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Seven labels indexed by weekday number minus one, so day 1 reads the first entry and day 7 the
 * last; weekdayLabel expects days in 1..7 and throws IndexOutOfBounds for 0 or 8.
 */
internal val ruleDays = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
/**
 * Five section titles; RulePlansContent clamps the starting section to 0..4 and creates one focus
 * requester per entry, so the list size and that clamp must change together.
 */
internal val ruleSections = listOf("自动观看安排", "孩子约定", "孩子可看时段", "应用限额", "大人临时观看")

/**
 * A null array yields an empty list; every element must be an object, or getJSONObject throws
 * JSONException.
 */
internal fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return List(length()) { getJSONObject(it) }
}

/**
 * Splits minutes since midnight into hours and minutes, e.g. 545 gives "09:05"; 1440 gives "24:00"
 * because nothing wraps at a day's end.
 */
internal fun ruleClock(minute: Int): String =
    "%02d:%02d".format(minute / 60, minute % 60)

/**
 * Zero seconds is shown as the no-limit text; any other value goes through tvDuration.
 */
internal fun ruleAmount(seconds: Long): String =
    if (seconds == 0L) tvText("不限制") else tvDuration(seconds)

/**
 * Collapses a weekday list into runs of consecutive days, e.g. [7,1,2,3,6,2] becomes [1,2,3,6,7]
 * and then two range labels, 1 to 3 and 6 to 7, joined by " · "; an empty list returns an empty
 * string.
 */
internal fun weekdayLabel(days: List<Int>): String {
    val sorted = days.distinct().sorted()
    val groups = mutableListOf<String>()
    var index = 0
    while (index < sorted.size) {
        val start = sorted[index]
        var end = start
        // Extends the run while the next sorted day is exactly one more; duplicates were removed
        // first, so a repeated day cannot end a run early.
        while (index + 1 < sorted.size && sorted[index + 1] == end + 1) {
            end = sorted[++index]
        }
        // A lone day uses its own label; a run fills the range template with the start and end
        // labels.
        groups += if (start == end) tvText(ruleDays[start - 1]) else tvText("{0}至{1}", tvText(ruleDays[start - 1]), tvText(ruleDays[end - 1]))
        index++
    }
    return groups.joinToString(" · ")
}

// Merges windows that share time and budget, then splits their weekdays into runs of consecutive days.
internal fun groupedWindows(windows: List<JSONObject>): List<JSONObject> =
    windows.groupBy {
        // Windows with equal start, end and budget share a key; optLong turns a missing budget
        // into 0, so it groups with an explicit 0. The weekdays of each group are pooled before
        // splitting.
        Triple(
            it.getInt("startMinute"),
            it.getInt("endMinute"),
            it.optLong("budgetSeconds"),
        )
    }.values.flatMap { windowsInRange ->
        windowsInRange.flatMap { it.getJSONArray("weekdays").let { days -> List(days.length()) { index -> days.getInt(index) } } }
            .dayGroups()
            .map { days ->
                JSONObject(windowsInRange.first().toString()).put("weekdays", JSONArray(days))
            }
    }.sortedWith(compareBy({ it.getJSONArray("weekdays").getInt(0) }, { it.getInt("startMinute") }))

// Splits the distinct, sorted days into runs of consecutive days.
private fun List<Int>.dayGroups(): List<List<Int>> {
    // Example: [3,1,2,2,5] gives [[1,2,3],[5]]; an empty list gives no groups.
    val groups = mutableListOf<MutableList<Int>>()
    distinct().sorted().forEach { day ->
        if (groups.isNotEmpty() && groups.last().last() + 1 == day) groups.last().add(day)
        else groups.add(mutableListOf(day))
    }
    return groups
}

@Composable
fun RulePlansScreen(activity: Activity, section: Int = 0, onClose: () -> Unit) {
    // The control object is looked up once and kept for as long as this composable stays composed.
    val control = remember { LocalControl.get(activity) }
    var plans by remember { mutableStateOf<JSONObject?>(null) }
    // The loop stops when the composable leaves composition; plans stays null until the first
    // preview returns.
    LaunchedEffect(control) {
        while (isActive) {
            plans = withContext(Dispatchers.IO) { control.rulePreview() }
            delay(2000)
        }
    }
    DisposableEffect(activity) {
        // Records whether the flag was already set, so that dispose leaves a flag set by other
        // code in place.
        val wasSecure = (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Puts the secure flag back the way it was when the screen opened.
        onDispose {
            if (wasSecure) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
    // deviceTimezone() is read again on every recomposition, including each two-second refresh of
    // plans.
    RulePlansContent(
        plans = plans,
        timezone = control.deviceTimezone(),
        initialSection = section,
        television = AgentRuntime.ui.television,
        onClose = onClose,
    )
}

@Composable
fun RulePlansContent(
    plans: JSONObject?,
    timezone: String,
    initialSection: Int = 0,
    television: String = "",
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val layout = tvWindowLayout()
    val tight = layout.compact
    // Clamped to 0..4 to match the five sections; rememberSaveable keeps the chosen section across
    // configuration changes.
    val section = rememberSaveable { mutableIntStateOf(initialSection.coerceIn(0, 4)) }
    var sectionIndex by section
    val day = rememberSaveable { mutableIntStateOf(0) }
    // Unlike day, dayEntry is not saveable and starts again at 0 after recreation.
    val dayEntry = remember { mutableIntStateOf(0) }
    val detailFocus = remember { FocusRequester() }
    val sectionFocuses = remember { List(ruleSections.size) { FocusRequester() } }
    val dayFocuses = remember { List(7) { FocusRequester() } }
    val contentFocus = remember { FocusRequester() }
    val sectionNavigation = remember { TvSectionNavigation(sectionFocuses, contentFocus) }
    val unavailableFocus = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    // Returns the scroll position to the top whenever the section changes.
    LaunchedEffect(sectionIndex) { scrollState.scrollTo(0) }
    val contentFocused = remember { mutableStateOf(false) }
    var sectionsFocused by contentFocused
    // False while plans is still null or the available field is missing.
    val availableNow = plans != null && plans.optBoolean("available")
    LaunchedEffect(availableNow) {
        // Waits one frame so the target focus requester is attached to composed content before
        // focus is requested.
        withFrameNanos { }
        (if (availableNow) sectionFocuses[sectionIndex] else unavailableFocus).tryTvFocus()
    }
    // When contentFocused is set, back moves focus to the current section's navigation target
    // instead of closing; only otherwise does onClose run.
    BackHandler { if (sectionsFocused) sectionNavigation.target(sectionIndex).tryTvFocus() else onClose() }
    TvBackScope {
        // Passes the state holders rather than their values, so the body can both read and change
        // section, day, dayEntry and contentFocused.
        RulePlansContentBody(layout, tight, television, onClose, plans, unavailableFocus, scrollState, contentFocus, sectionNavigation, section, sectionFocuses, contentFocused, detailFocus, dayFocuses, dayEntry, timezone, day, context)
    }
}

@Composable
internal fun RuleFallbackNote() {
    // onTextLayout reports the measured text to TvLayoutDiagnostics under the rules.fallback-note
    // key.
    Text(
        tvText("未安排的时间按孩子规则"),
        modifier = Modifier.testTag("rules.fallback.note"),
        color = tvCardMuted(),
        fontSize = TvType.caption,
        lineHeight = TvType.captionLine,
        onTextLayout = { TvLayoutDiagnostics.text("rules.fallback-note", it, TvType.caption.value) },
    )
}

@Composable
internal fun RuleScheduleKind() {
    Text(
        tvText("复杂安排 · 周分布"),
        modifier = Modifier.testTag("rules.schedule.kind"),
        color = tvCardMuted(),
        fontSize = TvType.caption,
        lineHeight = TvType.captionLine,
    )
}

@Composable
internal fun RuleScheduleRepeat() {
    Text(
        tvText("每周重复"),
        modifier = Modifier.testTag("rules.schedule.repeat"),
        color = tvCardMuted(),
        fontSize = TvType.caption,
        lineHeight = TvType.captionLine,
    )
}

@Composable
internal fun RuleTimezoneNote(timezone: String) {
    Text(
        tvText("只读方案 · 电视时区 {0}", tvTimezoneLabel(timezone)),
        modifier = Modifier.testTag("rules.timezone"),
        color = tvCardMuted(),
        fontSize = TvType.caption,
        lineHeight = TvType.captionLine,
        onTextLayout = { TvLayoutDiagnostics.text("rules.timezone", it, TvType.caption.value) },
    )
}

@Composable
internal fun RuleTimeSegment(segment: RuleDaySegment, tight: Boolean = false) {
    // Only ADULT and SHARED get their own labels; any other category, including unknown ones,
    // shows the child label.
    val label = tvText(
        when (segment.category) {
            "ADULT" -> "大人"
            "SHARED" -> "一起看"
            else -> "孩子"
        }
    )
    // ADULT segments get one note; every other category gets the other.
    val note = tvText(if (segment.category == "ADULT") "不扣孩子额度" else "计入孩子额度")
    val time = ruleClock(segment.startMinute) + "–" + ruleClock(segment.endMinute)
    // A font scale above 1.4 forces the stacked layout even on wide screens.
    val scaled = LocalDensity.current.fontScale > 1.4f
    BoxWithConstraints(Modifier.fillMaxWidth().padding(vertical = if (!tight) 8.dp else 4.dp)) {
        // Wide layouts keep time, label and note on one line unless the font is scaled up.
        if (maxWidth >= 500.dp && !scaled) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tabular figures ("tnum") and a 180 dp minimum width keep times aligned from row
                // to row.
                Text(
                    time,
                    modifier = Modifier.widthIn(min = 180.dp),
                    fontSize = TvType.page,
                    lineHeight = TvType.pageLine,
                    onTextLayout = { TvLayoutDiagnostics.text("rules.time.$time", it, TvType.page.value) },
                    style = TvType.textStyle.copy(fontFeatureSettings = "tnum"),
                )
                // SHARED segments get a green tint; every other category uses the accent colours.
                Text(
                    label,
                    modifier = Modifier
                        .background(
                            if (segment.category == "SHARED") Color(0xFF9BCBAE).copy(alpha = 0.15f) else TvColors.accentSoft,
                            RoundedCornerShape(16.dp),
                        )
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = if (segment.category == "SHARED") Color(0xFF9BCBAE) else TvColors.accent,
                    fontSize = TvType.body,
                    lineHeight = TvType.bodyLine,
                )
                // Weight 1f lets the note take the remaining width and align to the end.
                Text(
                    note,
                    modifier = Modifier.weight(1f),
                    color = tvCardMuted(),
                    fontSize = TvType.caption,
                    textAlign = TextAlign.End,
                    lineHeight = TvType.captionLine,
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    time,
                    fontSize = TvType.page,
                    lineHeight = TvType.pageLine,
                    onTextLayout = { TvLayoutDiagnostics.text("rules.time.$time", it, TvType.page.value) },
                    style = TvType.textStyle.copy(fontFeatureSettings = "tnum"),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The stacked layout always uses the accent colours, SHARED included.
                    Text(
                        label,
                        modifier = Modifier
                            .background(TvColors.accentSoft, RoundedCornerShape(16.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = TvColors.accent,
                        fontSize = TvType.body,
                        lineHeight = TvType.bodyLine,
                    )
                    Text(
                        note,
                        color = tvCardMuted(),
                        fontSize = TvType.caption,
                        lineHeight = TvType.captionLine,
                    )
                }
            }
        }
    }
    // Adds an extra line for a segment that carries over from the day before.
    if (segment.continuesFromPreviousDay) {
        Text(
            tvText("接续前一天"),
            color = tvCardMuted(),
            fontSize = TvType.caption,
            lineHeight = TvType.captionLine,
        )
    }
}

@Composable
internal fun RuleSummary(label: String, value: String) {
    // Uses the same 1.4 font-scale threshold as RuleTimeSegment.
    val large = LocalDensity.current.fontScale > 1.4f
    TvReadPanel {
        // Large fonts stack label and value instead of splitting the row.
        if (large) {
            Text(label, fontSize = TvType.body, lineHeight = TvType.bodyLine)
            // An empty value is left out entirely.
            if (value.isNotEmpty()) {
                Text(value, color = tvCardMuted(), fontSize = TvType.body, lineHeight = TvType.bodyLine)
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Label and value each get weight 1f, so they split the row width evenly.
                Text(label, modifier = Modifier.weight(1f), fontSize = TvType.body, lineHeight = TvType.bodyLine)
                if (value.isNotEmpty()) {
                    Text(
                        value,
                        modifier = Modifier.weight(1f),
                        color = tvCardMuted(),
                        fontSize = TvType.body,
                        textAlign = TextAlign.End,
                        lineHeight = TvType.bodyLine,
                    )
                }
            }
        }
    }
}
