/*
 * Builds the Compose dialogs that offer a TV app update to the user. The startup notice gives two
 * choices: put the update off with later, or go on with open. The PIN dialog hosts a PinPadView,
 * and a successful entry becomes a TVUpdateAuthorization for the candidate. The quick flow can
 * show that PIN dialog first; once the PIN is verified it starts the download, clears pinVisible,
 * and falls through to the QuickFlowContent dialog.
 */
package app.tvinfo.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.tv.material3.Text

import app.tvinfo.core.TVUpdateCandidate

/**
 * A back press calls later through onDismissRequest, and taps outside the card are ignored. The
 * card sits at the bottom centre of a full-screen dialog.
 */
@Composable
internal fun TVUpdateStartupNotice(
    candidate: TVUpdateCandidate,
    later: () -> Unit,
    open: () -> Unit,
) {
    // remember keeps one FocusRequester across recompositions, so the requester attached to the
    // later button is the same one handed to startupNoticeFocus.
    val laterFocus = remember { FocusRequester() }
    Dialog(
        onDismissRequest = later,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The card fills the width it is given, up to 820dp, so on wide screens it stays
            // centred at 820dp.
            Column(
                modifier = Modifier
                    .widthIn(max = 820.dp)
                    .fillMaxWidth()
                    .background(TvColors.surface, RoundedCornerShape(14.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(tvText("发现电视端新版本 {0}", candidate.versionName), fontSize = TvType.section)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both button boxes have weight 1f, so each gets half of the row whatever its
                    // label length.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        ProbeButton(tvText("稍后"), Modifier.focusRequester(laterFocus).testTag("update.later"), onClick = later)
                    }
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        ProbeButton(
                            tvText("验证密码并下载"),
                            Modifier.testTag("update.notice.download"),
                            tone = TvActionTone.Primary,
                            onClick = open,
                        )
                    }
                }
            }
        }
        // LaunchedEffect(Unit) runs once, when the dialog content enters composition. It sits
        // after the Box so that the focusRequester modifier on the later button is already in
        // place.
        LaunchedEffect(Unit) { startupNoticeFocus(laterFocus) }
    }
}

/**
 * SecureOn sets FLAG_SECURE on the dialog window, which blocks screenshots and screen recording of
 * the PIN pad. The install flag changes only the subtitle text.
 */
@Composable
internal fun TVUpdatePinDialog(
    activity: android.app.Activity,
    candidate: TVUpdateCandidate,
    install: Boolean = false,
    onDismiss: () -> Unit,
    onVerified: (TVUpdateAuthorization) -> Unit,
) {
    // The factory lambda runs only once, so these State wrappers make it call the newest onDismiss
    // and onVerified rather than the ones from the first composition.
    val dismiss by androidx.compose.runtime.rememberUpdatedState(onDismiss)
    val verified by androidx.compose.runtime.rememberUpdatedState(onVerified)
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // AndroidView has no update block here, so the view reads candidate and install only when
        // it is created. Later changes to either value do not reach a view that already exists.
        androidx.compose.ui.viewinterop.AndroidView(
            factory = {
                PinPadView(
                    context = activity,
                    onBack = { dismiss() },
                    grantAdminSession = false,
                    verified = { verified(TVUpdateAuthorization.afterVerifiedPin(candidate)) },
                ).apply {
                    setPurpose(
                        tvText("验证电视管理密码"),
                        tvText(if (install) "验证后打开系统安装界面。" else "验证后直接下载更新。"),
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

@Composable
internal fun TVUpdateQuickFlow(
    activity: android.app.Activity,
    candidate: TVUpdateCandidate?,
    startWithPin: Boolean,
    onDismiss: () -> Unit,
) {
    val updates = TVUpdates.get(activity)
    // remember has no keys, so startWithPin and candidate are read only on the first composition.
    // A null candidate never shows the PIN dialog.
    var pinVisible by remember { androidx.compose.runtime.mutableStateOf(startWithPin && candidate != null) }
    if (pinVisible && candidate != null) {
        // After verification the download starts and pinVisible becomes false. The next
        // recomposition then shows the else branch, so the quick flow opens in the same call.
        TVUpdatePinDialog(activity, candidate, onDismiss = onDismiss) { authorization ->
            updates.download(authorization)
            pinVisible = false
        }
    } else {
        // This requester is created only in the else branch and is passed to QuickFlowContent as
        // its close target.
        val close = remember { FocusRequester() }
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
        ) {
            TvBackScope {
                QuickFlowContent(close, onDismiss, activity)
            }
        }
    }
}
