/*
 * When a Compose effect is disposed, adds FLAG_SECURE to the activity's window, so the flag stays
 * set afterwards.
 */
package app.tvinfo.agent

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class WindowFlagDisposable(private val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
