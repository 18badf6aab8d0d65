package app.tvinfo.agent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * A callable object that holds the screen's state, so the result code of an adult-viewing start
 * (null on success) can be passed to completed on its own.
 */
internal class ViewerCompletion(
    private val busy: MutableState<Boolean>,
    private val control: LocalControl,
    private val status: MutableState<JSONObject>,
    private val info: MutableState<JSONObject>,
    private val requirePin: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val step: MutableState<ViewerStep>,
    private val returnToAction: MutableState<Boolean>,
    private val focusRevision: MutableIntState
) : (String?) -> Unit {
    override fun invoke(code: String?) {
        completed(busy, control, status, info, requirePin, message, step, returnToAction, focusRevision, code)
    }
}
