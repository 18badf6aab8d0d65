/*
 * Turns a Markdown string into a flat list of layout blocks, each holding styled text runs.
 * `parse` runs the CommonMark parser with the tables and strikethrough extensions, then `walk`
 * descends the block tree. As it descends it carries the indent depth, the list marker and the
 * quote flag. `inline` flattens each block's inline nodes into runs, and nested emphasis,
 * strikethrough and link state pass down to every text leaf. Link targets reach a run only if they
 * pass `safeLink`.
 */
package app.tvinfo.core

import java.net.URI
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

/** Parse the legal-text subset into typed layout blocks. */
object LegalMarkdown {
    /**
     * One span of text whose style flags combine every enclosing inline node; `link` is null
     * unless some enclosing link passed `safeLink`.
     */
    data class Run(val text: String, val bold: Boolean = false, val italic: Boolean = false,
        val code: Boolean = false, val strike: Boolean = false, val link: String? = null)

    /**
     * `heading` is 0 for non-headings; `cells` is non-null only for a table row, one run list per
     * cell; `rule` marks a thematic break with no runs.
     */
    data class Block(val runs: List<Run> = emptyList(), val heading: Int = 0, val indent: Int = 0,
        val prefix: String = "", val quote: Boolean = false, val code: Boolean = false,
        val rule: Boolean = false, val cells: List<List<Run>>? = null)

    private val parser = Parser.builder()
        .extensions(listOf(TablesExtension.create(), StrikethroughExtension.create())).build()

    fun safeLink(raw: String): Boolean = runCatching {
        val uri = URI(raw)
        when (uri.scheme?.lowercase()) {
            "http", "https" -> !uri.host.isNullOrBlank() && uri.rawUserInfo == null
            "mailto" -> uri.schemeSpecificPart.isNotBlank()
            else -> false
        }
    }.getOrDefault(false)

    fun parse(markdown: String): List<Block> = mutableListOf<Block>().also {
        walk(it, parser.parse(markdown), 0, "", false)
    }

    /**
     * Each list or quote level adds one to `indent`, and once `quote` is true it stays true for
     * every descendant.
     */
    private fun walk(out: MutableList<Block>, node: Node, indent: Int, prefix: String, quote: Boolean) {
        when (node) {
            is Heading -> out.add(Block(inline(node), heading = node.level, indent = indent, prefix = prefix, quote = quote))
            is Paragraph -> out.add(Block(inline(node), indent = indent, prefix = prefix, quote = quote))
            is FencedCodeBlock -> out.add(Block(listOf(Run(node.literal, code = true)), indent = indent, quote = quote, code = true))
            is IndentedCodeBlock -> out.add(Block(listOf(Run(node.literal, code = true)), indent = indent, quote = quote, code = true))
            is HtmlBlock -> out.add(Block(listOf(Run(node.literal)), indent = indent, quote = quote))
            is ThematicBreak -> out.add(Block(rule = true))
            is BlockQuote -> children(node).forEach { walk(out, it, indent + 1, prefix, true) }
            is BulletList -> children(node).forEach { walk(out, it, indent + 1, "• ", quote) }
            is OrderedList -> children(node).forEachIndexed { i, item ->
                walk(out, item, indent + 1, "${node.markerStartNumber + i}. ", quote) }
            // Only the first child of a list item carries the bullet or number.
            is ListItem -> children(node).forEachIndexed { index, child ->
                walk(out, child, indent, if (index == 0) prefix else "", quote) }
            is TableRow -> out.add(Block(cells = children(node).map { cell ->
                inline(cell, bold = (cell as? TableCell)?.isHeader == true) }))
            else -> children(node).forEach { walk(out, it, indent, prefix, quote) }
        }
    }

    /**
     * Style flags are OR-ed on the way down, so a style can be switched on by an inner node but
     * never switched off.
     */
    private fun inline(node: Node, bold: Boolean = false, italic: Boolean = false,
        code: Boolean = false, strike: Boolean = false, link: String? = null): List<Run> =
        when (node) {
            is Text -> listOf(Run(node.literal, bold, italic, code, strike, link))
            is Code -> listOf(Run(node.literal, bold, italic, true, strike, link))
            is SoftLineBreak, is HardLineBreak -> listOf(Run("\n", bold, italic, code, strike, link))
            is HtmlInline -> listOf(Run(node.literal, bold, italic, code, strike, link))
            else -> {
                // An unsafe destination keeps the outer link, or none, while the link's text is
                // still emitted as runs.
                val nextLink = if (node is Link && safeLink(node.destination)) node.destination else link
                children(node).flatMap {
                    inline(it, bold || node is StrongEmphasis, italic || node is Emphasis,
                        code, strike || node is Strikethrough, nextLink)
                }
            }
        }

    /**
     * Follows the `next` chain from `firstChild` into a list.
     */
    private fun children(node: Node): List<Node> = buildList {
        var child = node.firstChild
        while (child != null) { add(child); child = child.next }
    }
}
