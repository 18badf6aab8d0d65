/*
 * Translates D-pad key events into scrolls of a ScrollState, launched on the given coroutine scope
 * so key handling never waits for the scroll.
 */
package app.tvinfo.agent

import androidx.compose.foundation.gestures.scrollBy

import kotlinx.coroutines.launch

// D-pad up/down scrolls the steps text; the key is consumed whenever it can scroll that way.
private class StepsKeyHandler(
    private val stepsScroll: androidx.compose.foundation.ScrollState,
    private val scope: kotlinx.coroutines.CoroutineScope,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
        val direction = when (event.nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> -1
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> 1
            else -> 0
        }
        // For other keys direction is 0 and this reads canScrollForward, but the check below
        // rejects them anyway.
        val canScroll = if (direction < 0) stepsScroll.canScrollBackward else stepsScroll.canScrollForward
        if (direction != 0 && canScroll) {
            if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN) {
                // One press moves 96 pixels: down gives +96f, up -96f.
                scope.launch { stepsScroll.scrollBy(direction * 96f) }
            }
            return true
        }
        return false
    }
}
