/*
 * Wraps TVUpdateOffer and attaches the caller's FocusRequester so the offer can take focus from
 * code; asking for details sets updateOpen to true.
 */
package app.tvinfo.agent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
internal fun UpdateOfferPanel(
    activity: MainActivity,
    requester: FocusRequester,
    updateOpen: MutableState<Boolean>
) {
        TVUpdateOffer(
            activity = activity,
            modifier = Modifier.focusRequester(requester),
            onDetails = { updateOpen.value = true }
        )
}
