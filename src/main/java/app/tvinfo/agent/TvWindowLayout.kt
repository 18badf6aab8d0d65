package app.tvinfo.agent

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The window size in dp and the font scale. A television screen is 960x540 dp; a window with
 * less room than that for text at the current font scale is compact, and compact layouts drop
 * secondary labels and use narrower margins.
 */
data class TvWindowLayout(val width: Dp, val height: Dp, val fontScale: Float) {
    val compact: Boolean
        get() = width / fontScale < 840.dp || height / fontScale < 480.dp

    /** The side margin of a page; 48 dp keeps content inside the television's overscan area. */
    val horizontalPadding: Dp
        get() = if (compact) 24.dp else 48.dp
}
