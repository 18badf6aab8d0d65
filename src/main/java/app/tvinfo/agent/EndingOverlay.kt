package app.tvinfo.agent

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import app.tvinfo.core.EndingNotice

/**
 * The small warning in a top corner while viewing is about to end, fed by LocalControl on every
 * tick. It takes no focus and no touches, so the child keeps watching; a null notice removes it.
 * update posts to the main looper, so ticks from any thread apply in order.
 */
class EndingOverlay(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    // Below reminders and the lock overlay, which both take its place while they are wanted. It
    // belongs to local enforcement, so it stays under the local service check.
    private val host = OverlayWindowHost(context, 40, false, localViewing = true)
    private var label: TextView? = null

    fun update(notice: EndingNotice?) {
        main.post {
            if (notice == null) { close(); return@post }
            val text = text(notice)
            // A warning already wanted only changes its text; the host's poll keeps it attached.
            label?.takeIf { host.wanted }?.let { view -> if (view.text != text) view.text = text; return@post }
            if (!OverlayAccess.available(context)) { close(); return@post }
            val view = TextView(context).apply {
                styleLabel(text, TvType.message.value)
                setPadding(dp(20), dp(12), dp(20), dp(12))
                background = GradientDrawable().apply {
                    setColor(TvColors.surface.toArgb()); cornerRadius = dp(12).toFloat()
                    setStroke(dp(2), TvColors.accent.toArgb())
                }
            }
            val density = context.resources.displayMetrics.density
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.END; x = (32 * density).toInt(); y = (24 * density).toInt() }
            // When the first attach fails the host stays wanted and its poll retries.
            label = view
            host.show(view, params)
        }
    }

    private fun close() { host.close(); label = null }

    // The remaining time is shown to the second; ADULT_ACTIVE shows when the adult session ends.
    private fun text(notice: EndingNotice): String {
        val left = tvDuration(notice.seconds)
        return when (notice.kind) {
            "DAILY_END" -> tvText("今日观看时间还剩 {0}", left)
            "WEEKLY_END" -> tvText("本周观看时间还剩 {0}", left)
            "CONTINUOUS_END" -> tvText("连续观看还剩 {0}，之后需要休息", left)
            "APP_END" -> tvText("此应用今日时间还剩 {0}", left)
            "WINDOW_END" -> tvText("可观看时段还剩 {0}", left)
            "WINDOW_BUDGET_END" -> tvText("本时段观看时间还剩 {0}", left)
            "MANUAL_END" -> tvText("手动锁定还剩 {0}", left)
            "REST_END" -> tvText("休息还剩 {0}", left)
            "TODAY_END" -> tvText("今日解锁还剩 {0}", left)
            "RELIEF_END" -> tvText("临时允许还剩 {0}", left)
            "ADULT_END" -> tvText("大人观看还剩 {0}", left)
            "ADULT_ACTIVE" -> tvText("大人观看已开启") + (notice.displayText?.let { " $it" } ?: "")
            else -> tvText("观看时间还剩 {0}", left)
        }
    }
}
