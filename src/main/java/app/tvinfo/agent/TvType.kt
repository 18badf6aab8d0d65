package app.tvinfo.agent

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Text sizes and line heights for a 960x540 dp television screen, each size with the line height
 * that goes with it. The Android views (TextView.textSize) read the same sizes through `.value`,
 * which they take as sp as well.
 */
object TvType {
    val caption = 14.sp
    val captionLine = 20.sp
    val body = 16.sp
    val bodyLine = 24.sp
    val action = 16.sp
    val actionLine = 22.sp
    val subhead = 18.sp
    val subheadLine = 24.sp
    val section = 20.sp
    val sectionLine = 28.sp
    val message = 20.sp
    val page = 28.sp
    val pageLine = 36.sp
    val pinDigit = 24.sp
    val pin = 28.sp
    val code = 32.sp
    val codeLine = 40.sp
    val metric = 40.sp
    val metricLine = 48.sp

    /**
     * Font padding is left out and the line height is centred on the glyphs, so text sits at the
     * same place in its line box whatever the line height.
     */
    val textStyle = TextStyle(
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
    )

    /** A title inside a card, above its body. */
    @Composable
    fun Subhead(text: String) {
        Text(text, fontSize = subhead, fontWeight = FontWeight.Medium, lineHeight = subheadLine, style = textStyle)
    }
}
