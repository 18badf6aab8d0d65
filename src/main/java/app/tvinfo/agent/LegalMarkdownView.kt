/*
 * Renders the blocks produced by LegalMarkdown.parse as a vertical Compose column for TV.
 * Horizontal rules become thin lines, table rows become bordered cells of equal width, and every
 * other block becomes one styled Text sized by heading level and indented and coloured by indent
 * and quote. annotated turns each list of styled runs into an AnnotatedString, and both cells and
 * paragraphs use it. Links inside the text get only underline styling. After each non-rule block,
 * one ProbeButton per distinct link opens an AlertDialog that shows the link target.
 */
package app.tvinfo.agent

import android.app.AlertDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import app.tvinfo.core.LegalMarkdown

/**
 * Each run becomes one span, and any style left null inherits from the Text it is drawn in.
 */
private fun annotated(runs: List<LegalMarkdown.Run>): AnnotatedString {
    val builder = AnnotatedString.Builder()
    runs.forEach { run ->
        val style = SpanStyle(
            fontWeight = if (run.bold) FontWeight.Bold else null,
            fontStyle = if (run.italic) FontStyle.Italic else null,
            fontFamily = if (run.code) FontFamily.Monospace else null,
            textDecoration = when {
                // Strike is checked first, so a struck link gets LineThrough only and no
                // underline.
                run.strike -> TextDecoration.LineThrough
                run.link != null -> TextDecoration.Underline
                else -> null
            }
        )
        builder.withStyle(style) {
            append(run.text)
        }
    }
    return builder.toAnnotatedString()
}

@Composable
fun LegalMarkdownView(context: Context, source: String) {
    // Keyed on source, so the text is parsed again only when source changes, not on every
    // recomposition.
    val blocks = remember(source) { LegalMarkdown.parse(source) }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        blocks.forEach { block ->
            val cells = block.cells
            when {
                block.rule -> {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(TvColors.muted)
                    )
                    // Rules carry no links, so the link buttons below are skipped.
                    return@forEach
                }
                // Every cell has weight 1f, so a three-cell row splits the width into equal thirds
                // whatever the content.
                cells != null -> Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    cells.forEach { cell ->
                        Text(
                            annotated(cell),
                            Modifier
                                .weight(1f)
                                .border(1.dp, TvColors.muted)
                                .padding(8.dp),
                            fontSize = TvType.body,
                            lineHeight = TvType.bodyLine
                        )
                    }
                }
                else -> {
                    // Levels 1 and 2 get their own sizes, and 0 and 3 or more fall back to body
                    // size. Any level above 0 is still bold, with a line height of 1.35 times the
                    // size.
                    val headingSize = when (block.heading) {
                        1 -> TvType.page
                        2 -> TvType.section
                        else -> TvType.body
                    }
                    val text = buildAnnotatedString {
                        // The prefix is added without a run style, ahead of the styled runs.
                        append(block.prefix)
                        append(annotated(block.runs))
                    }
                    // The indent is capped at 6 levels of 16dp, so indent 8 still gives 96dp of
                    // padding.
                    Text(
                        text,
                        Modifier
                            .padding(start = (block.indent.coerceAtMost(6) * 16).dp)
                            .fillMaxWidth(),
                        color = if (block.quote) TvColors.muted else TvColors.text,
                        fontSize = headingSize,
                        lineHeight = if (block.heading > 0) headingSize * 1.35f else TvType.bodyLine,
                        fontWeight = if (block.heading > 0) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
            // For a table row, links from all of its cells are collected into one list.
            val inlineRuns = cells?.flatten() ?: block.runs
            // Deduplicated by link target, and the label comes from the first run with that
            // target. Two runs that point to the same link but have different text give one
            // button, labelled with the first run's text.
            inlineRuns.mapNotNull { it.link }.distinct().forEach { link ->
                val linkText = inlineRuns.first { it.link == link }.text
                ProbeButton("$linkText ↗") {
                    // The title is the link text and the message is the raw link. The positive
                    // button has a null listener, so it only closes the dialog.
                    AlertDialog.Builder(context)
                        .setTitle(linkText)
                        .setMessage(link)
                        .setPositiveButton(tvText("返回"), null)
                        .show()
                }
            }
        }
    }
}
