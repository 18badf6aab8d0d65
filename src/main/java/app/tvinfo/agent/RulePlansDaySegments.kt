/*
 * Renders one day's automatic schedule inside a column: a header row with the selected day's label
 * and the segment count, a note when there are no segments, then every segment with a thin divider
 * between neighbours. The day index is read from shared mutable int state, so changing it
 * elsewhere recomposes the header label.
 */
package app.tvinfo.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import app.tvinfo.core.RuleDaySegment

/**
 * The value in day must be a valid index into ruleDays, or the label lookup fails.
 */
internal class RulePlansDaySegments(
    private val current: List<RuleDaySegment>,
    private val day: MutableIntState,
) {
    @Composable
    fun ColumnScope.invoke() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the day label all leftover width, pushing the count text to the
            // row's right edge.
            Text(
                tvText(ruleDays[day.intValue]),
                Modifier.weight(1f),
                fontSize = TvType.body,
                lineHeight = TvType.bodyLine,
                fontWeight = FontWeight.Medium,
            )
            // The {0} placeholder is filled with current.size, so three segments show 3.
            Text(
                tvText("{0} 段自动安排", current.size),
                color = tvCardMuted(),
                fontSize = TvType.caption,
                lineHeight = TvType.captionLine,
            )
        }
        // With no segments, the note that the whole day follows the child rule takes their place.
        if (current.isEmpty()) {
            Text(
                tvText("没有单独安排，全天按孩子规则。"),
                color = tvCardMuted(),
                fontSize = TvType.body,
                lineHeight = TvType.bodyLine,
            )
        }
        // Thin divider between consecutive segments
        current.forEachIndexed { index, segment ->
            if (index > 0) Box(Modifier.fillMaxWidth().height(0.5.dp).background(TvColors.controlBorder))
            RuleTimeSegment(segment, true)
        }
    }
}
