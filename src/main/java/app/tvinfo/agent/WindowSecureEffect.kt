package app.tvinfo.agent

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

private class WindowSecureEffect(private val review: Boolean, private val secure: Boolean, private val activity: Activity) : DisposableEffectResult {
    // Puts the secure window flag back when the effect is disposed
    override fun dispose() {
        // Only when review and secure are both true; otherwise dispose leaves the window flags
        // unchanged.
        if (review && secure) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
