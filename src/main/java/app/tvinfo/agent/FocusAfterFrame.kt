/*
 * Suspends until the next Compose frame, then asks progressFocus for TV focus.
 */
package app.tvinfo.agent

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

private suspend fun focusAfterFrame(progressFocus: FocusRequester) {
    withFrameNanos {}
    progressFocus.tryTvFocus()
}
