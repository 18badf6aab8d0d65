package app.tvinfo.agent

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * While the parent keeps this service on, OverlayAccess offers its accessibility overlay backend
 * and learns which package's window came to the front.
 */
class OverlayAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        OverlayAccess.connect(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            OverlayAccess.windowChanged(event.packageName?.toString())
        }
    }

    // The service gives no spoken or haptic feedback, so there is nothing to interrupt.
    override fun onInterrupt() = Unit

    // Turning the service off unbinds it; disconnect ignores a call from an instance that is no
    // longer the connected one, so the later onDestroy does no harm.
    override fun onUnbind(intent: Intent?): Boolean {
        OverlayAccess.disconnect(this)
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        OverlayAccess.disconnect(this)
        super.onDestroy()
    }
}
