/*
 * Lays out a row of weekday buttons from ruleDays, each showing the rule segments for its weekday
 * and marking the day held in the shared day state. Left and Right move focus between neighbouring
 * days. Left on the first day jumps to the navigation target for the current section. Down records
 * the day in dayEntry before moving focus to the detail area.
 */
package app.tvinfo.agent

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.tvinfo.core.RuleDaySegment

internal class RulePlansWeekdayRow(
    private val segments: List<RuleDaySegment>,
    private val weekFocus: List<FocusRequester>,
    private val navigation: TvSectionNavigation,
    private val section: MutableIntState,
    private val dayEntry: MutableIntState,
    private val day: MutableIntState,
    private val detailFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val density = LocalDensity.current
        // Larger font scales get wider buttons; for example, fontScale 1.5 gives 88.dp, so the row
        // turns narrow below 7 × 88 + 36 = 652.dp.
        val itemWidth = if (density.fontScale > 1.4f) 88.dp else 72.dp
        // Seven fixed-width buttons scroll horizontally when they don't fit.
        val narrow = scope.maxWidth < itemWidth * 7 + 36.dp
        // Scrolling is added only in narrow mode; otherwise the buttons share the width through
        // weight(1f) below.
        val rowModifier = Modifier
            .fillMaxWidth()
            .then(if (narrow) Modifier.horizontalScroll(rememberScrollState()) else Modifier)
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ruleDays.forEachIndexed { index, label ->
                val weekday = index + 1
                val selected = day.intValue == index
                val daySegments = segments.filter { it.weekday == weekday }
                // Fixed widths are needed while scrolling, because a horizontally scrolling row
                // has no bounded width to split by weight.
                val dayModifier = (if (narrow) Modifier.width(itemWidth) else Modifier.weight(1f))
                    .testTag("rules.day.$index")
                    .focusRequester(weekFocus[index])
                    .tvBackOnUp()
                    .moveTvFocus(Key.DirectionLeft) {
                        (
                            if (index == 0) navigation.target(section.intValue) else weekFocus[index - 1]
                        ).tryTvFocus()
                    }
                    .moveTvFocus(Key.DirectionRight) { index == 6 || weekFocus[index + 1].tryTvFocus() }
                    .moveTvFocus(Key.DirectionDown) {
                        // dayEntry is set before the focus request, so it already holds this index
                        // when detailFocus takes focus.
                        dayEntry.intValue = index
                        detailFocus.tryTvFocus()
                    }
                TvWeekDayButton(
                    tvText(label),
                    selected,
                    daySegments,
                    dayModifier,
                    onSelect = { day.intValue = index },
                )
            }
        }
    }
}
