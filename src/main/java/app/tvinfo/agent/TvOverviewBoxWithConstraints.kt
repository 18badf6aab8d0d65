/*
 * Lays out the usage and child cards inside a BoxWithConstraints, stacked in a column or side by
 * side in a row depending on available width and font scale. Both branches pass the same focus
 * requesters and state to each card, so only placement changes between them.
 */
package app.tvinfo.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class TvOverviewBoxWithConstraints(
    private val usage: JSONObject,
    private val targets: Map<String, FocusRequester>,
    private val navigationReturn: FocusRequester,
    private val explain: MutableState<Boolean>,
    private val childValue: String,
    private val childCaption: String,
    private val onChildRules: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Cards sit side by side only on wide screens without large font scaling.
        val dual = scope.maxWidth >= 550.dp && !LocalDensity.current.run { fontScale > 1.4f }
        // Example: at 600dp wide and font scale 1.3 the row is used; at font scale 1.5, or below
        // 550dp wide, the cards stack.
        if (!dual) {
            Column(Modifier, Arrangement.spacedBy(12.dp), Alignment.Start) {
                usageCard(usage, targets, navigationReturn, explain, Modifier.fillMaxWidth())
                childCard(
                    childValue, childCaption, targets, navigationReturn, onChildRules,
                    Modifier.fillMaxWidth(),
                )
            }
        } else {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.Top) {
                // Each card gets weight 1f, so the row's width minus the 12dp gap is split equally
                // between them.
                usageCard(
                    usage, targets, navigationReturn, explain,
                    Modifier.weight(1f),
                )
                childCard(
                    childValue, childCaption, targets, navigationReturn, onChildRules,
                    Modifier.weight(1f),
                )
            }
        }
    }
}
