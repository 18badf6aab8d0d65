/*
 * Bundles the viewer screen's state into a function object taking a non-null String, so a callback
 * can hand that string straight to completed along with every captured holder.
 */
package app.tvinfo.agent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class ViewerCompletionAlt(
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
        // Unlike ViewerCompletion, the argument here is never null.
        completed(busy, control, status, info, requirePin, message, step, returnToAction, focusRevision, viewer)
    }
}
