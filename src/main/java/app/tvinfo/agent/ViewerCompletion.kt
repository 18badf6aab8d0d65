package app.tvinfo.agent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * A callable object that holds the screen's state, so a chosen viewer can be passed to completed
 * with just one String.
 */
private class ViewerCompletion(
    private val busy: MutableState<Boolean>,
    private val control: LocalControl,
    private val status: MutableState<JSONObject>,
    private val info: MutableState<JSONObject>,
    private val requirePin: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val step: MutableState<ViewerStep>,
    private val returnToAction: MutableState<Boolean>,
    private val focusRevision: MutableIntState
) : (String) -> Unit {
    override fun invoke(viewer: String) {
        completed(busy, control, status, info, requirePin, message, step, returnToAction, focusRevision, viewer)
    }
}
