package app.tvinfo.agent

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class ParentPinSecureDispose(private val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        // Leaving composition clears FLAG_SECURE, so later screens of this window can be captured
        // again.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
