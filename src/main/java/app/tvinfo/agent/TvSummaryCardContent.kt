/*
 * Renders the body of a summary card. It lays the card out side by side or stacked, depending on
 * the incoming width, the highlight flag and the font scale. Content picks the layout and places
 * labelRow (label plus symbol) and Values (value, caption and optional hint) in it. A non-null
 * hint enlarges the stacked layout's minimum height, padding and spacing. Value and caption report
 * their text layouts to TvLayoutDiagnostics under keys built from id.
 */
package app.tvinfo.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/**
 * id only feeds the test tags and diagnostics keys, so cards sharing an id produce identical tags.
 */
internal class TvSummaryCardContent(
    private val highlight: Boolean,
    private val hint: String?,
    private val label: String,
    private val symbol: TvSymbol,
    private val id: String,
    private val value: String,
    private val caption: String,
) {
    /**
     * As an extension on BoxWithConstraintsScope, Content reads maxWidth from the enclosing
     * constraints, so it must be called inside a BoxWithConstraints.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Label and values side by side only for highlighted cards that are
        // wide enough and use a font scale of at most 1.4.
        val compactWideFigure = highlight && maxWidth >= 550.dp && (LocalDensity.current.fontScale <= 1.4f)
        if (compactWideFigure) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 156.dp)
                        .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weights split the width left after padding and gap 0.90 to 1.10. At 550dp
                // that is 550 − 32 − 24 = 494, giving about 222dp to the label and 272dp to the
                // values.
                labelRow(Modifier.weight(0.90f))
                Values(Modifier.weight(1.10f))
            }
        } else {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = if (hint != null) 164.dp else 0.dp)
                        .padding(if (hint != null) 16.dp else 12.dp),
                verticalArrangement = Arrangement.spacedBy(if (hint != null) 8.dp else 6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                labelRow(Modifier.fillMaxWidth())
                Values()
            }
        }
    }

    @Composable
    private fun labelRow(modifier: Modifier) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                fontSize = TvType.caption,
                fontWeight = FontWeight.Medium,
                lineHeight = TvType.captionLine,
            )
            TvSymbolView(symbol)
        }
    }

    @Composable
    private fun Values(modifier: Modifier = Modifier) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(if (hint != null) 8.dp else 6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = value,
                modifier = Modifier.testTag("summary.$id.value"),
                fontSize = if (highlight) TvType.page else TvType.section,
                fontWeight = FontWeight.Medium,
                lineHeight = if (highlight) TvType.pageLine else TvType.sectionLine,
                onTextLayout = { result ->
                    TvLayoutDiagnostics.text(
                        "summary.$id.value",
                        result,
                        (if (highlight) TvType.page else TvType.section).value,
                    )
                },
            )
            Text(
                text = caption,
                modifier =
                    Modifier.testTag("summary.$id.caption"),
                color = tvCardMuted(),
                fontSize = TvType.caption,
                lineHeight = TvType.captionLine,
                onTextLayout = { result ->
                    TvLayoutDiagnostics.text(
                        "summary.$id.caption",
                        result,
                        TvType.caption.value,
                    )
                },
            )
            // A null hint omits this line entirely, and a present one is drawn in the accent
            // colour with a trailing arrow.
            hint?.let {
                Text(
                    text = "$it  \u2192",
                    color = TvColors.accent,
                    fontSize = TvType.caption,
                    lineHeight = TvType.captionLine,
                )
            }
        }
    }
}
