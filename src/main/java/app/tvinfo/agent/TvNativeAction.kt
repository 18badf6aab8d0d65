/*
 * Builds a native button whose background and text colors follow its enabled, pressed, focused and
 * selected states. Init installs the state drawables once, drawableStateChanged animates the scale
 * as those states change, and onDraw paints the optional back arrow and check mark over the normal
 * content with one shared Paint.
 */
package app.tvinfo.agent

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.Button
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Native button with focus scaling, an optional back arrow and an optional
 * check mark drawn while selected.
 */
class TvNativeAction @JvmOverloads constructor(
    context: Context,
    primary: Boolean = false,
    private val focusScale: Float = 1f,
    private val showSelection: Boolean = false,
    private val back: Boolean = false,
) : Button(context) {
    /**
     * Converts dp to pixels with the current display density; at density 2, dp(12f) gives 24
     * pixels.
     */
    private fun dp(value: Float) = value * resources.displayMetrics.density
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = dp(1.8f); strokeCap = Paint.Cap.ROUND }

    private fun surface(fill: Color, line: Color = fill) = GradientDrawable().apply {
        // The stroke is kept at one pixel or more: at density 0.75, dp(1f) is 0.75, which would
        // otherwise truncate to 0.
        cornerRadius = dp(12f); setColor(fill.toArgb()); setStroke(dp(1f).toInt().coerceAtLeast(1), line.toArgb())
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // With the default focusScale of 1, no scaling animation ever runs.
        if (focusScale <= 1f) return
        // Pressed is checked before focused, so a focused button shrinks to 0.98 while pressed;
        // disabled buttons, and devices with animations turned off, return to 1.
        val target = if (!isEnabled || !ValueAnimator.areAnimatorsEnabled()) 1f else when {
            isPressed -> 0.98f
            isFocused -> focusScale
            else -> 1f
        }
        animate().scaleX(target).scaleY(target).setDuration(90).start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (back) {
            mark.color = currentTextColor
            // The arrow tip sits 13dp from the left edge at mid-height, with a 10dp shaft and two
            // 4dp diagonal strokes.
            val x = dp(13f); val c = height / 2f
            canvas.drawLine(x, c, x + dp(10f), c, mark)
            canvas.drawLine(x, c, x + dp(4f), c - dp(4f), mark)
            canvas.drawLine(x, c, x + dp(4f), c + dp(4f), mark)
        }
        if (showSelection && isSelected) {
            // On the focused or pressed surface the check takes the text color so it stays
            // visible; otherwise it uses the accent.
            mark.color = if (hasFocus() || isPressed) currentTextColor else TvColors.accent.toArgb()
            val right = width - dp(18f); val c = height / 2f
            canvas.drawLine(right - dp(5f), c, right - dp(1f), c + dp(4f), mark)
            canvas.drawLine(right - dp(1f), c + dp(4f), right + dp(6f), c - dp(4f), mark)
        }
    }

    init {
        isFocusable = true
        isAllCaps = false
        includeFontPadding = false
        defaultFocusHighlightEnabled = false
        stateListAnimator = null
        backgroundTintList = null
        val disabled = intArrayOf(-android.R.attr.state_enabled)
        val pressed = intArrayOf(android.R.attr.state_pressed)
        val focused = intArrayOf(android.R.attr.state_focused)
        val selected = intArrayOf(android.R.attr.state_selected)
        val normal = intArrayOf()
        // StateListDrawable uses the first entry whose states match, so disabled outranks pressed,
        // focused and selected, and the empty normal set, which matches everything, must stay
        // last.
        background = StateListDrawable().apply {
            addState(
                disabled,
                surface(TvColors.surface),
            )
            addState(pressed, surface(TvFocusColors.pressed))
            addState(focused, surface(TvFocusColors.focused))
            addState(selected, surface(TvColors.accentSoft, TvColors.accent))
            addState(
                normal,
                if (back) GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF343741.toInt(), 0xFF252831.toInt())).apply {
                    cornerRadius = dp(11f); setStroke(dp(.5f).toInt().coerceAtLeast(1), 0x33FFFFFF)
                } else surface(
                    if (primary) TvFocusColors.primary else TvColors.surface,
                    if (primary) TvFocusColors.onPrimary.copy(alpha = .34f) else TvColors.border,
                ),
            )
        }
        // Colors follow the same state order as the background, so text and surface switch
        // together.
        setTextColor(ColorStateList(
            arrayOf(disabled, pressed, focused, selected, normal),
            intArrayOf(
                TvColors.muted.toArgb(),
                TvColors.onAccent.toArgb(),
                TvColors.onAccent.toArgb(),
                TvColors.text.toArgb(),
                (if (primary) TvFocusColors.onPrimary else TvColors.text).toArgb(),
            ),
        ))
    }
}
