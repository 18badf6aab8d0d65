package app.tvinfo.agent

import androidx.compose.ui.focus.FocusRequester

/**
 * Packs closeWarning's three arguments into a reusable no-argument callback.
 */
private class CloseWarningAction(
    private val continueAction: FocusRequester,
    private val confirmMissing: androidx.compose.runtime.MutableState<Boolean>,
    private val restore: androidx.compose.runtime.MutableState<FocusRequester?>,
) : () -> Unit {
    override fun invoke() = closeWarning(
        continueAction,
        confirmMissing,
        restore
    )
}

/**
 * Hides the missing-permission warning and leaves the continue action as the pending focus
 * target, which is requested once the warning has left composition.
 */
private fun closeWarning(
    continueAction: FocusRequester,
    confirmMissing: androidx.compose.runtime.MutableState<Boolean>,
    restore: androidx.compose.runtime.MutableState<FocusRequester?>,
) {
    confirmMissing.value = false
    restore.value = continueAction
}
