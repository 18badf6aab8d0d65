/*
 * Shows a temporary text overlay in an application-overlay window and reports each outcome through
 * the caller's callback. The overlay is removed on Back, on timeout, when the host reports it
 * lost, or when attaching fails. show always closes the previous overlay first, so at most one
 * host is held at a time.
 */
package app.tvinfo.agent

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb

/** Visual confirmation remains HUMAN and never proves Home suppression. */
internal class ProbeOverlay(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper()); private var host: OverlayWindowHost? = null; private var current: TextView? = null
    fun show(text: String, keyboard: Boolean = false, seconds: Int = 3, report: (String) -> Unit) {
        close(); if (!OverlayAccess.available(context)) return report(tvText("PERMISSION_REQUIRED：请自行授权悬浮窗。"))
        // Every key-down is reported. Back closes the overlay and is consumed, while other keys
        // pass on.
        val view = TextView(context).apply { setText(text); textSize = TvType.message.value; setTextColor(TvColors.text.toArgb()); background = GradientDrawable().apply { setColor(TvColors.accentSoft.toArgb()); cornerRadius = 16f * resources.displayMetrics.density }; setPadding(36, 24, 36, 24); isFocusableInTouchMode = keyboard; setOnKeyListener { _, keyCode, event -> if (event.action == KeyEvent.ACTION_DOWN) report(tvText("本提示窗口收到按键 {0}；不代表可拦截系统按键。", keyCode)); if (keyCode == KeyEvent.KEYCODE_BACK) { close(); true } else false } }
        // When keyboard is true, takeUnless yields null and the flags fall back to 0, so the
        // window can take key focus. Otherwise it stays unfocusable and lets touches outside it
        // pass through.
        val flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL).takeUnless { keyboard } ?: 0
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.BOTTOM }
        // The timeout is never cancelled, so the identity check makes a stale one do nothing once
        // close cleared current or a newer view replaced it. For example, seconds 3 posts a check
        // after 3000 ms. A false from host show fails check and ends in the catch as
        // OVERLAY_FAILED.
        try { check(OverlayWindowHost(context, 20, keyboard, true, onLost = { close(); report("OVERLAY_VISIBILITY_UNCONFIRMED") }).also { host = it }.show(view, params)); current = view; view.post { if (keyboard) view.requestFocus(); report(tvText("LOCAL_SURFACE_ATTACHED：请人工观察图像、焦点及其他应用上的覆盖。")) }; handler.postDelayed({ if (current === view) { close(); report(tvText("测试提示已结束；尚未证明Home/HDMI可拦截。")) } }, seconds * 1000L) }
        catch (error: Throwable) { close(); report("OVERLAY_FAILED：${error.javaClass.simpleName}") }
    }
    /**
     * Clearing current is what disarms any pending timeout for the closed view.
     */
    fun close() { host?.close(); host = null; current = null }
}
