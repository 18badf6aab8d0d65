/*
 * Renders the right-hand detail column of the rule plans screen from a plan JSON object, choosing
 * content by the shared section index (0 weekly schedule, 1 time limits, 2 time windows, 3 per-app
 * budgets, 4 temporary adult viewing). A status block of notices comes first, and each notice is
 * suppressed when the summary already shows the same text. On section 0 the weekday row, the day
 * panel and the compact footer link through the detailFocus, weekFocus and dayEntry focus states.
 * The day, dayEntry and section states are passed in so the weekday row can change them and this
 * column reads them back on recomposition.
 */
package app.tvinfo.agent

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import app.tvinfo.core.ViewerSlot
import app.tvinfo.core.ruleDaySegments
import app.tvinfo.core.ruleScheduleGroups
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/** Detail column of the rule plans screen for the selected section. */
@Composable
internal fun ColumnScope.RulePlansDetailColumn(
    plan: JSONObject,
    detailFocus: FocusRequester,
    weekFocus: List<FocusRequester>,
    scroll: ScrollState,
    compact: Boolean,
    section: MutableIntState,
    day: MutableIntState,
    dayEntry: MutableIntState,
    navigation: TvSectionNavigation,
    context: Context,
    timezone: String
) {
        // The summary is computed once and compared with each notice below, so the same text never
        // appears twice.
        val summary = planSummaryStatus(plan)
        if (compact) { Text(planSummaryName(plan, JSONObject()), fontSize = TvType.body, lineHeight = TvType.bodyLine); Text(summary, color = tvCardMuted(), fontSize = TvType.caption, lineHeight = TvType.captionLine) }
        if (!plan.optBoolean("clockTrusted") && summary != tvText("时间待校准，显示已缓存安排")) Text(tvText("时间待校准，显示已缓存安排"), color = TvColors.accent, fontSize = TvType.caption, lineHeight = TvType.captionLine)
        if (plan.optBoolean("retainedRuleLock") && summary != tvText("此前的观看限制仍生效")) Text(tvText("此前的观看限制仍生效"), color = TvColors.accent, fontSize = TvType.caption, lineHeight = TvType.captionLine)
        val suppressed = plan.optString("ruleSuppressedUntil")
        if (suppressed.isNotBlank()) {
            if (summary != tvText("自动大人安排暂未恢复")) Text(tvText("自动大人安排暂未恢复"), color = TvColors.accent, fontSize = TvType.caption, lineHeight = TvType.captionLine)
            // A malformed instant or an unknown timezone id makes the parse throw; the result is
            // then null and the "until" line is skipped.
            val local = runCatching {
                Instant.parse(plan.getString("ruleSuppressedUntil")).atZone(ZoneId.of(timezone)).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
            }.getOrNull()
            if (local != null) Text(tvText("至 {0}", local), color = TvColors.accent, fontSize = TvType.caption, lineHeight = TvType.captionLine)
        }
        // settings is required here, because getJSONObject throws a JSONException when the key is
        // absent; the nested plan may be null.
        val settings = plan.getJSONObject("settings")
        val rulePlan = settings.optJSONObject("plan")
        val weeklySlots = plan.optJSONArray("slots").objects().map {
            ViewerSlot(it.getInt("weekday"), it.getInt("startMinute"), it.getInt("endMinute"), it.getString("category"))
        }
        val weekViews = ruleDaySegments(weeklySlots)
        val weekGroups = ruleScheduleGroups(weekViews)
        // The schedule-kind chip and the weekday picker appear only on section 0 and only when the
        // week splits into more than one schedule group.
        val rulePlanView = section.intValue == 0 && weekGroups.size > 1
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                tvText(ruleSections[section.intValue]),
                Modifier.weight(1f),
                fontSize = TvType.section,
                fontWeight = FontWeight.SemiBold,
                lineHeight = TvType.sectionLine
            )
            // In wide layout the chip sits in the header row, right of the title.
            if (rulePlanView && !compact) RuleScheduleKind()
        }
        // In compact layout the same chip goes on its own line under the title.
        if (rulePlanView && compact) RuleScheduleKind()
        when (section.intValue) {
            0 -> {
                // With zero or one group every day is the same, so the groups are shown in a
                // single scrollable panel with no weekday picker.
                if (weekGroups.size <= 1) {
                    TvReadPanel(Modifier.focusRequester(detailFocus).testTag("rules.simple"), scrollState = scroll) {
                        RulePlansGroupContent(weekGroups)(this)
                    }
                } else {
                    if (compact) {
                        Text(tvText("选择星期，查看当天的完整安排"), color = tvCardMuted(), fontSize = TvType.caption, lineHeight = TvType.captionLine)
                        RuleScheduleRepeat()
                    } else {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(tvText("选择星期，查看当天的完整安排"), Modifier.weight(1f), color = tvCardMuted(), fontSize = TvType.caption, lineHeight = TvType.captionLine)
                            RuleScheduleRepeat()
                        }
                    }
                    BoxWithConstraints(Modifier.fillMaxWidth().padding(4.dp)) {
                        RulePlansWeekdayRow(weekViews, weekFocus, navigation, section, dayEntry, day, detailFocus)(this)
                    }
                    // day is a 0-based index while ViewerSlot weekdays start at 1, so day 0
                    // selects weekday 1.
                    val selectedDay = weekViews.filter { it.weekday == day.intValue + 1 }
                    // Pressing up from the day panel returns to the weekday button recorded in
                    // dayEntry, not always the first one.
                    TvReadPanel(
                        Modifier.focusRequester(detailFocus).testTag("rules.day.detail")
                            .focusProperties { up = weekFocus[dayEntry.intValue] },
                        scrollState = scroll,
                        padding = 12.dp
                    ) {
                        with(RulePlansDaySegments(selectedDay, day)) { invoke() }
                    }
                }
                if (!compact) RuleFallbackNote()
            }
            1 -> {
                RuleSummary(tvText("每日上限"), ruleAmount(settings.optLong("dailySeconds")))
                RuleSummary(tvText("每周上限"), ruleAmount(settings.optLong("weeklySeconds")))
                val session = settings.optLong("continuousSeconds")
                // Any zero continuous limit forces OFF; otherwise the plan's mode is used, or
                // HARD_LIMIT when there is no nested plan. A missing continuousMode key gives an
                // empty string, which falls to the lock label below.
                val mode = if (session == 0L) "OFF" else rulePlan?.optString("continuousMode") ?: "HARD_LIMIT"
                RuleSummary(tvText("连续观看"), tvText(when (mode) { "OFF" -> "不限制"; "TIMED_REST" -> "定时休息"; else -> "到点锁定" }))
                if (session > 0L) RuleSummary(tvText("连续观看上限"), ruleAmount(session))
                // The rest length defaults to 300 seconds when the plan or its restSeconds key is
                // missing.
                if (mode == "TIMED_REST") RuleSummary(tvText("每次休息"), ruleAmount(rulePlan?.optLong("restSeconds", 300L) ?: 300L))
                // Overrides are keyed by the weekday as a string, "1" to "7"; key "3" is labelled
                // with ruleDays[2].
                val overrides = settings.optJSONObject("dailyOverrides")
                (1..7).forEach { weekday ->
                    if (overrides?.has(weekday.toString()) == true) RuleSummary(tvText(ruleDays[weekday - 1]), ruleAmount(overrides.getLong(weekday.toString())))
                }
            }
            2 -> {
                val windows = groupedWindows(rulePlan?.optJSONArray("windows").objects())
                if (windows.isEmpty()) RuleSummary(tvText("不限时段"), "")
                windows.forEach { window ->
                    val weekdays = window.getJSONArray("weekdays")
                    val selectedDays = (0 until weekdays.length()).map { weekdays.getInt(it) }
                    val start = window.getInt("startMinute")
                    val end = window.getInt("endMinute")
                    RuleSummary(
                        weekdayLabel(selectedDays),
                        if (start == 0 && end == 1440) tvText("不限时段") else if (end != 0 && end < start) "${tvText("{0}–次日 {1}", ruleClock(start), ruleClock(end))}" else "${ruleClock(start)}–${ruleClock(if (end == 0) 1440 else end)}"
                    )
                    // A window budget line is added only for a positive value; zero or missing
                    // means no cap within that window.
                    if (window.optLong("budgetSeconds") > 0) RuleSummary(tvText("时段内上限"), ruleAmount(window.getLong("budgetSeconds")))
                }
            }
            3 -> {
                val apps = rulePlan?.optJSONArray("appBudgets").objects()
                if (apps.isEmpty()) RuleSummary(tvText("未单独设置应用限额"), "")
                apps.forEach { item ->
                    val packageName = item.getString("appPackage")
                    // If the package is not installed, getApplicationInfo throws and the raw
                    // package name is shown instead.
                    val label = runCatching {
                        context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(packageName, 0)).toString()
                    }.getOrDefault(packageName)
                    RuleSummary(label, ruleAmount(item.getLong("seconds")))
                }
            }
            4 -> {
                Text(tvText("临时观看只影响本次，不修改方案"), color = tvCardMuted(), fontSize = TvType.caption, lineHeight = TvType.captionLine)
                // requireTvPin defaults to true, so a plan without the key still reports that the
                // PIN is needed.
                RuleSummary(tvText("切换时输入电视管理密码"), tvText(if (plan.optBoolean("requireTvPin", true)) "需要" else "无需"))
                // The default duration is 7_200 seconds, which is two hours.
                RuleSummary(tvText("每次默认时长"), ruleAmount(plan.optLong("adultDurationSeconds", 7_200)))
            }
        }
        // The compact footer shares the same scroll state as the detail panels above.
        if (compact) {
            // Up focus is pinned to the detail panel only on section 0, where that panel holds
            // detailFocus and sits above the footer.
            TvReadPanel(
                Modifier.testTag("rules.footer").focusProperties { if (section.intValue == 0) up = detailFocus },
                TvColors.background,
                scroll,
                8.dp
            ) {
                RulePlansTimezoneNoteContent(timezone, section)(this)
            }
        }
}
