/*
 * Renders the rule schedule groups in a column: one full-day line when there are no groups,
 * otherwise a weekday label followed by its time segment for each group.
 */
package app.tvinfo.agent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text
import app.tvinfo.core.RuleScheduleGroup

internal class RulePlansGroupContent(
    private val groups: List<RuleScheduleGroup>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // With no groups, this single section-sized line takes the place of the whole list.
        if (groups.isEmpty()) Text(
            tvText("全天按孩子规则"),
            fontSize = TvType.section,
            lineHeight = TvType.sectionLine,
        ) else {
            // Each group in turn: its weekdays, then its segment; an empty list takes the branch
            // above.
            groups.forEach { group ->
                Text(
                    weekdayLabel(group.weekdays),
                    fontSize = TvType.body,
                    lineHeight = TvType.bodyLine,
                )
                // The segment is drawn directly under its weekday label, so each label heads its
                // own segment.
                RuleTimeSegment(group.segment)
            }
        }
    }
}
