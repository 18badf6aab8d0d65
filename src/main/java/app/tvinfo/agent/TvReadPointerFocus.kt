/*
 * Requests focus on a target after a completed tap, meaning a press followed by a release.
 */
package app.tvinfo.agent

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.TvReadPointerFocus(target: FocusRequester) {
    awaitFirstDown(requireUnconsumed = false)
    // A null result means the gesture was cancelled, so focus is not requested.
    waitForUpOrCancellation()?.let { target.tryTvFocus() }
}
