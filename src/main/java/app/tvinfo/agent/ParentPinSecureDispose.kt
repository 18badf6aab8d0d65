package app.tvinfo.agent

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class ParentPinSecureDispose(private val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        // Leaving composition sets FLAG_SECURE, which blocks screenshots and screen capture of
        // this window.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
