/*
 * Lays out a reminder panel as a vertical column of an optional image, a ScrollView holding the
 * message and a scroll hint. Children are added with zero-size params, and onMeasure sets their
 * real sizes before handing over to LinearLayout's own measure. The text gets priority: when it
 * overflows, the image is capped at 28% of the panel height, the message is clipped to whole lines
 * and the hint is shown if it fits.
 */
package app.tvinfo.agent

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.roundToInt

internal class ReminderContent(
    context: Context,
    private val message: TextView,
    private val scrollHint: TextView,
    private val image: ImageView?,
    pausing: Boolean
) : LinearLayout(context) {
    /**
     * Width over height of the drawable; null when there is no image or it has no drawable, which
     * leaves the image height at zero.
     */
    private val imageAspect = image?.drawable?.let { it.intrinsicWidth.toFloat() / it.intrinsicHeight }

    /** Scrolls the message when it is taller than the space left for it. */
    val scroll = ScrollView(context).apply {
        isFocusable = pausing
        isFocusableInTouchMode = pausing
        // Consumes only Back, so a pausing reminder is not dismissed, while other keys still reach
        // the ScrollView for scrolling.
        if (pausing) setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        addView(message)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val panelWidth = MeasureSpec.getSize(widthMeasureSpec).coerceAtMost(dp(800))
        val panelHeight = MeasureSpec.getSize(heightMeasureSpec)
        val exactWidth = MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY)
        val wrapped = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        message.measure(exactWidth, wrapped)
        scrollHint.measure(exactWidth, wrapped)
        // Gap under the image, e.g. min(32, 1000 / 12 = 83) = 32 px at density 2 with a 1000 px
        // panel.
        val spacing = if (image == null) 0 else dp(16).coerceAtMost(panelHeight / 12)

        // The image fills the panel width, capped at 28% of the panel height
        // while the text overflows; otherwise it may take what the text leaves.
        fun imageHeightUnder(imageCap: Int) = minOf(
            imageAspect?.let { (panelWidth / it).roundToInt() } ?: 0, imageCap
        )

        // Example: 1600 px wide, a 16:9 image, 1000 px tall: image min(900, 280) = 280, remainder
        // 1000 − 280 − 32 = 688.
        val remainder = panelHeight - imageHeightUnder((panelHeight * 0.28f).roundToInt()) - spacing
        val textHidden = message.measuredHeight > remainder
        // The hint shows only while it takes at most a third of the text space, e.g. 40 px against
        // 688 / 3 = 229.
        val hintVisible = textHidden && scrollHint.measuredHeight <= remainder / 3
        scrollHint.visibility = if (hintVisible) VISIBLE else GONE
        val textBudget = remainder - if (hintVisible) scrollHint.measuredHeight else 0
        val clippedHeight = if (message.measuredHeight > textBudget) {
            completeLineHeight(textBudget)
        } else {
            message.measuredHeight
        }
        scroll.layoutParams.width = panelWidth
        scroll.layoutParams.height = clippedHeight
        scrollHint.layoutParams.width = panelWidth
        scrollHint.layoutParams.height = scrollHint.measuredHeight
        if (image != null && imageAspect != null) {
            val finalImageHeight = if (textHidden) {
                imageHeightUnder((panelHeight * 0.28f).roundToInt())
            } else {
                // When the text fits, e.g. at 400 px, the image may grow to min(900, 1000 − 32 −
                // 400) = 568 px, with width min(1600, 1010).
                imageHeightUnder(panelHeight - spacing - clippedHeight)
            }
            (image.layoutParams as LayoutParams).also {
                it.height = finalImageHeight
                it.width = minOf(panelWidth, (finalImageHeight * imageAspect).roundToInt())
                it.bottomMargin = spacing
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /** Rounds the given height down to whole lines of the message, counting
        its vertical padding. */
    private fun completeLineHeight(height: Int): Int {
        val layout = message.layout ?: return height
        val verticalPadding = message.compoundPaddingTop + message.compoundPaddingBottom
        val textBudget = height - verticalPadding
        if (textBudget <= 0) return height
        var line = layout.getLineForVertical(textBudget - 1)
        if (layout.getLineBottom(line) > textBudget) line -= 1
        // Not even the first line fits, so the height is left unrounded.
        if (line < 0) return height
        return layout.getLineBottom(line) + verticalPadding
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        if (image != null) addView(image, LayoutParams(0, 0))
        addView(scroll, LayoutParams(0, 0))
        addView(scrollHint, LayoutParams(0, 0))
    }
}
