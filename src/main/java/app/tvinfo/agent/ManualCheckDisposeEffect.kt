/*
 * On disposal, clears the shared panel-active flag, then tells TVUpdates to detach its manual
 * update check.
 */
package app.tvinfo.agent

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

class ManualCheckDisposeEffect(
    private val panelActive: AtomicBoolean,
    private val manager: TVUpdates,
) : DisposableEffectResult {
    override fun dispose() {
        panelActive.set(false)
        manager.detachManualCheck()
    }
}
