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
