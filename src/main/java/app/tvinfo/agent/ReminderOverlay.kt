package app.tvinfo.agent

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import kotlin.math.roundToInt

/** Converts dp to pixels for this view's display. */
internal fun View.dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

/**
 * textSize is in sp. Muted labels use the muted color instead of the text color.
 */
internal fun TextView.styleLabel(value: String, size: Float, muted: Boolean = false) {
    text = value
    textSize = size
    gravity = Gravity.CENTER
    setTextColor((if (muted) TvColors.muted else TvColors.text).toArgb())
}
