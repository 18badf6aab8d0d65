/*
 * Maps D-pad up and down key events to 96-pixel scrolls of the warning ScrollState, run as
 * coroutines on the supplied scope.
 */
package app.tvinfo.agent

import androidx.compose.foundation.gestures.scrollBy

import kotlinx.coroutines.launch

// D-pad up/down scrolls the warning text; the key is consumed whenever it can scroll that way.
private class WarningKeyHandler(
    private val warningScroll: androidx.compose.foundation.ScrollState,
    private val scope: kotlinx.coroutines.CoroutineScope,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
        val direction = when (event.nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> -1
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> 1
            else -> 0
        }
        val canScroll = if (direction < 0) warningScroll.canScrollBackward else warningScroll.canScrollForward
        if (direction != 0 && canScroll) {
            // Only key-down starts a scroll; key-up on a scrollable direction still returns true
            // but moves nothing.
            if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN) {
                scope.launch { warningScroll.scrollBy(direction * 96f) }
            }
            return true
        }
        // Other keys, or a direction already at its end, stay unconsumed.
        return false
    }
}
