package app.tvinfo.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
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

/**
 * Shows one family reminder at a time as a system overlay: the message, an optional image and a
 * scroll hint, laid out by ReminderContent. Every entry point posts to the main looper, so show and
 * close run in call order whatever thread calls them.
 */
class ReminderOverlay(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private var host: OverlayWindowHost? = null
    // The root of the reminder on screen; posted work compares its own root with it by identity
    // and does nothing once the reminder was closed or replaced.
    private var current: View? = null

    /**
     * A pause reminder takes focus so the remote scrolls the message and Back goes nowhere; any
     * other reminder lets keys and touches through to the app below. onDrawn runs once, after the
     * first frame drawn on screen; onFailed runs when the window could not be attached; onLost gets
     * the host's reason when the reminder later leaves the screen on its own.
     */
    fun show(
        message: String,
        displaySeconds: Int,
        pauseMode: Boolean,
        onDrawn: () -> Unit,
        onFailed: () -> Unit,
        image: Bitmap? = null,
        onLost: (String) -> Unit,
    ) {
        main.post {
            closeNow()
            val text = TextView(context).apply {
                styleLabel(message, TvType.message.value)
                setPadding(dp(8), dp(8), dp(8), dp(8))
            }
            val hint = TextView(context).apply {
                styleLabel(tvText(if (pauseMode) "按方向键上下查看全部内容" else "内容较长，仅显示开头部分"), TvType.caption.value, muted = true)
            }
            val picture = image?.let { bitmap ->
                ImageView(context).apply { setImageBitmap(bitmap); scaleType = ImageView.ScaleType.FIT_CENTER }
            }
            val content = ReminderContent(context, text, hint, picture, pauseMode).apply {
                setPadding(dp(24), dp(20), dp(24), dp(20))
                background = GradientDrawable().apply {
                    setColor(TvColors.surface.toArgb()); cornerRadius = dp(16).toFloat()
                    setStroke(dp(1), TvColors.border.toArgb())
                }
            }
            val root = FrameLayout(context).apply {
                // A pause reminder dims the paused picture behind it.
                if (pauseMode) setBackgroundColor(TvColors.background.copy(alpha = 0.86f).toArgb())
                setPadding(dp(48), dp(32), dp(48), dp(32))
                addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            val flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or if (pauseMode) 0 else
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.CENTER }
            // The pre-draw pass of the first frame removes its own listener; the post then runs
            // once that frame has been drawn.
            root.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    root.viewTreeObserver.removeOnPreDrawListener(this)
                    root.post {
                        if (current !== root) return@post
                        onDrawn()
                        // The agent closes the reminder displaySeconds after the draw; this backstop
                        // removes the window 5 s later if that close never comes.
                        main.postDelayed({ if (current === root) closeNow() }, displaySeconds * 1000L + 5_000L)
                    }
                    return true
                }
            })
            val next = OverlayWindowHost(context, 50, pauseMode, finite = true) { reason -> if (current === root) onLost(reason) }
            host = next; current = root
            val attached = runCatching { next.show(root, params) }.getOrDefault(false)
            // A reminder that is not on screen at once is dropped rather than left to a later
            // reattach, so onDrawn never follows onFailed.
            if (!attached) { closeNow(); onFailed() }
        }
    }

    /** Removes the reminder, then runs onClosed on the main thread, whether or not one was shown. */
    fun close(onClosed: (() -> Unit)? = null) {
        main.post { closeNow(); onClosed?.invoke() }
    }

    private fun closeNow() {
        current = null
        host?.close(); host = null
    }
}
