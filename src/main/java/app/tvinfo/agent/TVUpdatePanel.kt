package app.tvinfo.agent

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

private fun updatePhaseText(ui: TVUpdateUi): String = when (ui.phase) {
    "CHECKING" -> tvText(if (ui.slowCheck) "网络较慢，仍在检查更新…" else "正在检查更新…")
    "CURRENT" -> tvText("已是最新版本。")
    "UPDATED" -> tvText("已更新到最新版本。")
    "AVAILABLE" -> tvText("发现电视端新版本 {0}", ui.candidate?.versionName.orEmpty())
    "DOWNLOADING" -> tvText("正在下载更新 · {0}%", ui.progress)
    "VERIFYING" -> tvText("正在核验安装包…")
    "READY" -> tvText("安装包已就绪，验证密码后打开系统安装界面。")
    "PERMISSION" -> tvText("请在系统设置中允许本应用安装更新，返回后继续。")
    "INSTALLER" -> tvText("已打开系统安装界面。")
    "FAILED" -> tvText(updateError(ui.error))
    else -> tvText("尚未检查更新。")
}

/**
 * The app update panel: phase, progress and release notes from TVUpdates, a manual check, and the
 * PIN-authorised download and install. focusOnReady moves focus to the install button once the
 * package is ready; restoreTarget gets focus back after the PIN dialog closes.
 */
@Composable
internal fun TVUpdatePanel(
    activity: Activity,
    focusOnReady: Boolean = false,
    restoreTarget: () -> Unit = {},
) {
    val updates = remember { TVUpdates.get(activity) }
    val ui = updates.ui
    val candidate = ui.candidate
    val panelActive = remember { AtomicBoolean(true) }
    // Leaving the panel detaches a manual check it started and stops a pending install.
    DisposableEffect(updates) {
        panelActive.set(true)
        ManualCheckDisposeEffect(panelActive, updates)
    }
    // null: no dialog; false: PIN for the download; true: PIN for the install.
    val pinForInstall = remember { mutableStateOf<Boolean?>(null) }
    val installFocus = remember { FocusRequester() }
    LaunchedEffect(ui.phase) {
        if (focusOnReady && ui.phase == "READY") {
            withFrameNanos {}
            installFocus.tryTvFocus()
        }
    }
    ProbePanel {
        Text(tvText("应用更新"), fontSize = TvType.section, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(updatePhaseText(ui), color = if (ui.phase == "FAILED") TvColors.accent else TvColors.text, fontSize = TvType.body, lineHeight = TvType.bodyLine)
        if (updates.lastSuccessMillis > 0L) {
            Text(
                tvText("上次检查：{0}", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(updates.lastSuccessMillis))),
                color = TvColors.muted,
                fontSize = TvType.caption,
                lineHeight = TvType.captionLine,
            )
        }
        if (candidate != null && candidate.notes.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(candidate.notes, color = TvColors.muted, fontSize = TvType.body, lineHeight = TvType.bodyLine)
        }
        Spacer(Modifier.height(12.dp))
        when (ui.phase) {
            "AVAILABLE" -> if (candidate != null) {
                ProbeButton(tvText("验证密码并下载"), tone = TvActionTone.Primary) { pinForInstall.value = false }
            }
            "FAILED" -> if (candidate != null) {
                ProbeButton(tvText("验证密码并重新下载"), tone = TvActionTone.Primary) { pinForInstall.value = false }
            } else {
                ProbeButton(tvText("重新检查")) { updates.check(force = true) }
            }
            "DOWNLOADING" -> ProbeButton(tvText("取消下载")) { updates.cancel() }
            "READY", "PERMISSION" -> ProbeButton(
                tvText("验证密码并安装"),
                Modifier.focusRequester(installFocus),
                tone = TvActionTone.Primary,
            ) { pinForInstall.value = true }
            "CHECKING", "VERIFYING", "INSTALLER" -> {}
            else -> ProbeButton(tvText("检查更新")) { updates.check(force = true) }
        }
    }
    val install = pinForInstall.value
    if (install != null && candidate != null) {
        TVUpdatePinDialog(
            activity,
            candidate,
            install = install,
            onDismiss = {
                pinForInstall.value = null
                restoreTarget()
            },
        ) { authorization ->
            pinForInstall.value = null
            if (install) updates.install(activity, authorization) { panelActive.get() }
            else updates.download(authorization)
            restoreTarget()
        }
    }
}

/**
 * The update offer on the overview and the watching home; shown only while a release is offered.
 */
@Composable
internal fun TVUpdateOffer(
    activity: Activity,
    modifier: Modifier = Modifier,
    onDetails: () -> Unit,
) {
    val ui = TVUpdates.get(activity).ui
    val candidate = ui.candidate ?: return
    val label = tvText("发现电视端新版本 {0}", candidate.versionName)
    ProbeButton(
        if (ui.phase == "AVAILABLE") label else label + " · " + updatePhaseText(ui),
        modifier,
        tone = TvActionTone.Primary,
        onClick = onDetails,
    )
}

/**
 * The body of the quick update dialog opened from the watching home: the update panel and a close
 * button, which takes focus when the dialog opens.
 */
@Composable
internal fun QuickFlowContent(
    close: FocusRequester,
    onDismiss: () -> Unit,
    activity: Activity,
) {
    Box(
        modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 820.dp)
                .fillMaxWidth()
                .background(TvColors.surface, RoundedCornerShape(14.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TVUpdatePanel(activity, focusOnReady = true, restoreTarget = { close.tryTvFocus() })
            ProbeButton(tvText("关闭"), Modifier.focusRequester(close), onClick = onDismiss)
        }
    }
    LaunchedEffect(Unit) { startupNoticeFocus(close) }
}

/**
 * A dialog's window attaches its content a frame after it composes, so focus is asked for after
 * that frame; a requester that is still unattached is left alone.
 */
internal suspend fun startupNoticeFocus(requester: FocusRequester) {
    withFrameNanos {}
    requester.tryTvFocus()
}
