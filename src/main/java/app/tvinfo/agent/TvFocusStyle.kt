/*
 * Shared focus styling for TV controls. A composition-local flag tells card content whether its
 * card has focus, and tvCardMuted reads it to pick a muted text color. tvActionColors builds
 * button colors that switch to fixed focus and pressed colors. tvFocusFrame draws an outline and a
 * left accent bar over focused content, and TvSelectionMark draws a checkmark in the current
 * content color.
 */
package app.tvinfo.agent

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.LocalContentColor

/**
 * Defaults to false, so tvCardMuted returns TvColors.muted unless an ancestor provides true.
 */
val LocalTvCardFocus = staticCompositionLocalOf { false }

/**
 * Only the resting container and content colors vary per call; the focused, pressed and disabled
 * colors are the same for every button.
 */
@Composable
fun tvActionColors(
    containerColor: Color,
    contentColor: Color = TvColors.text,
) = ButtonDefaults.colors(
    containerColor = containerColor,
    contentColor = contentColor,
    focusedContainerColor = TvFocusColors.focused,
    focusedContentColor = TvColors.onAccent,
    pressedContainerColor = TvFocusColors.pressed,
    pressedContentColor = TvColors.onAccent,
    disabledContainerColor = TvColors.surface,
    disabledContentColor = TvColors.muted,
)

@Composable
fun tvCardMuted(): Color = if (LocalTvCardFocus.current) TvFocusColors.cardMuted else TvColors.muted

fun Modifier.tvFocusFrame(focused: Boolean): Modifier {
    // Unfocused elements get the receiver back unchanged, so no draw layer is added at all.
    if (!focused) return this
    // Bar height is the element height minus 24dp, clamped to 0..20dp: a 56dp row gets 20dp, a
    // 30dp row gets 6dp, and anything 24dp or shorter gets no visible bar.
    return drawWithContent {
        // Content is drawn first so the outline and bar paint on top of it.
        drawContent()
        val stroke = 2.dp.toPx()
        val inset = stroke / 2f
        // Outline inset by half the stroke so it stays inside the bounds
        drawRoundRect(
            color = TvFocusColors.focused,
            topLeft = Offset(inset, inset),
            size = Size(
                (size.width - stroke).coerceAtLeast(0f),
                (size.height - stroke).coerceAtLeast(0f),
            ),
            cornerRadius = CornerRadius(11.dp.toPx()),
            style = Stroke(width = stroke),
        )
        // Short accent bar along the left edge
        drawRoundRect(
            color = TvFocusColors.focused,
            topLeft = Offset(5.dp.toPx(), 12.dp.toPx()),
            size = Size(
                width = 4.dp.toPx(),
                height = (size.height - 24.dp.toPx()).coerceIn(0f, 20.dp.toPx()),
            ),
            cornerRadius = CornerRadius(stroke),
        )
    }
}

@Composable
fun TvSelectionMark(selected: Boolean, modifier: Modifier = Modifier) {
    // Read outside the Canvas so the mark follows the enclosing button's content color, which
    // changes on focus and press.
    val color = LocalContentColor.current
    // Semantics are cleared so screen readers skip the purely decorative mark.
    Canvas(
        modifier = modifier
            .size(14.dp)
            .clearAndSetSemantics {},
    ) {
        // When unselected nothing is drawn, but the 14dp box still takes up space, so rows keep
        // the same layout.
        if (selected) {
            // Points are fractions of the canvas size, so the check scales with the box; both
            // strokes meet at (0.42, 0.74) to form the corner.
            drawLine(
                color = color,
                start = Offset(size.width * 0.20f, size.height * 0.52f),
                end = Offset(size.width * 0.42f, size.height * 0.74f),
                strokeWidth = 1.8.dp.toPx(),
                cap = StrokeCap.Round,
            )
            drawLine(
                color = color,
                start = Offset(size.width * 0.42f, size.height * 0.74f),
                end = Offset(size.width * 0.81f, size.height * 0.28f),
                strokeWidth = 1.8.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}
