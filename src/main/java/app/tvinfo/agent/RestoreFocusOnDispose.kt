/*
 * On disposal, sets restoreFocus to true only when hasCandidate was true at construction and
 * releaseFocused currently holds true; otherwise restoreFocus is left unchanged.
 */
package app.tvinfo.agent

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class RestoreFocusOnDispose(
    private val hasCandidate: Boolean,
    private val releaseFocused: MutableState<Boolean>,
    private val restoreFocus: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        if (hasCandidate && releaseFocused.value) {
            restoreFocus.value = true
        }
    }
}
