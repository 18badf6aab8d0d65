/*
 * Connects the watching-home screen's caller-owned state holders to TvWatchingHomeContent and
 * opens the update flow from that screen. Each composition reads the current `.value` of the
 * status, service, preview and focus holders, and passes callbacks that write focus, rules
 * visibility and input-kind flags back to them. An update button is supplied only when an update
 * candidate exists. Its click calls watchingHomeOpenUpdateFlow, which writes the request, download
 * mode and origin before the show flag.
 */
package app.tvinfo.agent

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import app.tvinfo.core.ServerConnection
import app.tvinfo.core.TVUpdateCandidate
import org.json.JSONObject

/**
 * Keeps no state of its own. Every holder belongs to the caller, and this function only reads them
 * or writes to them through callbacks, so those writes drive recomposition.
 */
@Composable
internal fun WatchingHomeBody(
    control: LocalControl,
    ui: AgentUi,
    serverState: ServerConnection,
    onViewer: () -> Unit,
    onManage: () -> Unit,
    onConnect: () -> Unit,
    onClose: () -> Unit,
    lastFocusState: androidx.compose.runtime.MutableState<String>,
    showRulesState: androidx.compose.runtime.MutableState<Boolean>,
    usedHomeState: androidx.compose.runtime.MutableState<Boolean>,
    candidate: app.tvinfo.core.TVUpdateCandidate?,
    statusState: androidx.compose.runtime.MutableState<JSONObject>,
    serviceEnabledState: androidx.compose.runtime.MutableState<Boolean>,
    serviceStatusState: androidx.compose.runtime.MutableState<JSONObject>,
    previewState: androidx.compose.runtime.MutableState<JSONObject>,
    todayUnlockedState: androidx.compose.runtime.MutableState<Boolean>,
    returnFocusState: androidx.compose.runtime.MutableState<String?>,
    updates: TVUpdates,
    showUpdateState: androidx.compose.runtime.MutableState<Boolean>,
    noticeState: androidx.compose.runtime.MutableState<TVUpdateCandidate?>,
    requestState: androidx.compose.runtime.MutableState<TVUpdateCandidate?>,
    directDownloadState: androidx.compose.runtime.MutableState<Boolean>,
    updateOriginState: androidx.compose.runtime.MutableState<String>,
) {
    TvWatchingHomeContent(
        status = statusState.value,
        defaultCategory = control.defaultViewerCategory(),
        serviceEnabled = serviceEnabledState.value,
        serviceStatus = serviceStatusState.value,
        timezone = control.deviceTimezone(),
        television = ui.television,
        connectionLabel = tvConnectionStateLabel(serverState),
        connectionHint = tvOverviewConnectionHint(serverState),
        onViewer = onViewer,
        onManage = onManage,
        onConnect = onConnect,
        onClose = onClose,
        preview = previewState.value,
        initialFocus = lastFocusState.value,
        onFocus = { lastFocusState.value = it },
        onPlans = { showRulesState.value = true },
        todayUnlocked = todayUnlockedState.value,
        modifier =
            Modifier
                .onPreviewKeyEvent {
                    // Any key event marks the home as not driven by touch, including events a
                    // child goes on to handle.
                    usedHomeState.value = false
                    // Returning false leaves the key event unconsumed, so focus movement and child
                    // handlers still receive it.
                    false
                }
                .pointerInput(Unit) {
                    // Observe every touch before children consume it.
                    awaitEachGesture {
                        // With requireUnconsumed = false on the Initial pass, the press is seen
                        // even when a child button later consumes it. Nothing is consumed here, so
                        // children behave as before.
                        awaitFirstDown(
                            requireUnconsumed = false,
                            pass = PointerEventPass.Initial,
                        )
                        // A touch sets the flag and the next key event clears it, so the flag
                        // tracks whichever input kind came last.
                        usedHomeState.value = true
                    }
                },
        restoreFocus = returnFocusState.value,
        onFocusRestored = { returnFocusState.value = null },
        updateOffer =
            if (candidate == null) {
                // With no candidate, the content gets no update-offer slot at all.
                null
            } else {
                // The content supplies the modifier, so it decides where the button sits; only the
                // test tag is added here. A click passes the literal origin "update".
                @Composable { modifier: Modifier ->
                    ProbeButton(
                        tvText("发现电视端新版本 {0}", candidate.versionName),
                        modifier.testTag("home.update"),
                        onClick = {
                            watchingHomeOpenUpdateFlow(
                                updates,
                                noticeState,
                                requestState,
                                directDownloadState,
                                updateOriginState,
                                showUpdateState,
                                candidate,
                                "update",
                            )
                        },
                    )
                }
            },
    )
}

/**
 * WatchingHome's update-flow opener over the home's state holders: drops a pending startup notice,
 * and opens the flow directly only for a concrete target while the phase is AVAILABLE or FAILED.
 */
internal fun watchingHomeOpenUpdateFlow(
    updates: TVUpdates,
    notice: androidx.compose.runtime.MutableState<TVUpdateCandidate?>,
    request: androidx.compose.runtime.MutableState<TVUpdateCandidate?>,
    directDownload: androidx.compose.runtime.MutableState<Boolean>,
    updateOrigin: androidx.compose.runtime.MutableState<String>,
    showUpdate: androidx.compose.runtime.MutableState<Boolean>,
    target: TVUpdateCandidate?,
    origin: String,
) {
    // A pending startup notice is dropped as soon as the flow is opened from here.
    notice.value = null
    request.value = target
    // Direct download needs both a target and a matching phase. A non-null target in phase
    // "FAILED" gives true, any other phase string gives false, and a null target gives false
    // whatever the phase.
    directDownload.value = target != null && updates.ui.phase in setOf("AVAILABLE", "FAILED")
    updateOrigin.value = origin
    // The show flag is set last, after the request, mode and origin are already written.
    showUpdate.value = true
}
