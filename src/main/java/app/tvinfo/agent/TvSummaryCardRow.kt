/*
 * Places a summary card in a full-width BoxWithConstraints, builds TvSummaryCardContent from every
 * card field, and renders that content.
 */
package app.tvinfo.agent

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
private fun RowScope.TvSummaryCardRow(
    highlight: Boolean,
    hint: String,
    label: String,
    symbol: TvSymbol,
    id: String,
    value: String,
    caption: String,
) =
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The built content object becomes the receiver, so Content() is called on it inside the
        // BoxWithConstraints scope.
        with(TvSummaryCardContent(
            highlight = highlight,
            hint = hint,
            label = label,
            symbol = symbol,
            id = id,
            value = value,
            caption = caption,
        )) { Content() }
    }
