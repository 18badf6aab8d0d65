/*
 * Lays out the screen for resetting the TV management PIN and offers two launchers that reopen
 * MainActivity with a flag extra for recovery or parent management. Before a new PIN is saved, the
 * screen shows the recovery connection's status beside a PinPadView in recovery mode. The pad's
 * callbacks update the shared RecoveryConnection and may store a short-lived
 * RecoveryManagementPermit. After saving, a confirmation view uses that permit, if it is still
 * valid, to go straight to management; otherwise it asks the user to verify the new PIN.
 */
package app.tvinfo.agent

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.Text
import app.tvinfo.core.RecoveryManagementPermit

/**
 * Starts MainActivity with the recovery extra. NEW_TASK allows starting from a non-activity
 * context. CLEAR_TOP with SINGLE_TOP clears activities above an existing MainActivity and hands
 * the intent to that instance instead of stacking a new one.
 */
internal fun openPINRecovery(context: Context) {
    context.startActivity(
        Intent(context, MainActivity::class.java)
            .putExtra("tvinfo_pin_recovery", true)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
    )
}

/**
 * Same launch pattern as openPINRecovery, but it sets the management extra instead.
 */
internal fun openParentManagement(context: Context) {
    context.startActivity(
        Intent(context, MainActivity::class.java)
            .putExtra("tvinfo_management", true)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
    )
}

@Composable
internal fun PINRecoveryScreen(
    context: Context,
    onBack: () -> Unit,
    onManagement: () -> Unit,
    onVerifyNew: () -> Unit,
) {
    // The remembered objects survive recomposition, so the pad's callbacks and the buttons act on
    // the same connection, recovery and security instances for the whole time the screen is shown.
    val connection = androidx.compose.runtime.remember { RecoveryConnection(context) }
    val recovery = androidx.compose.runtime.remember { PinRecovery.get(context) }
    val security = androidx.compose.runtime.remember { PinSecurity(context) }
    val savedNewPIN = androidx.compose.runtime.remember { mutableStateOf(false) }
    val recoveryPermit = androidx.compose.runtime.remember {
        mutableStateOf<RecoveryManagementPermit?>(null)
    }
    // Holds the clock reading that the permit's validity check compares against. Without this
    // state, freshRecoveryPermitAvailable would never recompute while the screen sat idle.
    val permitClockTick = androidx.compose.runtime.remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The connection is closed exactly once, when this screen leaves composition.
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose { connection.close() }
    }
    // Keyed on savedNewPIN, so the effect restarts when the PIN is saved. While no PIN is saved,
    // the loop exits at once.
    androidx.compose.runtime.LaunchedEffect(savedNewPIN.value) {
        // Tick once a second so the permit's expiry is re-evaluated.
        while (savedNewPIN.value) {
            permitClockTick.longValue = SystemClock.elapsedRealtime()
            kotlinx.coroutines.delay(1_000)
        }
    }
    val currentPermit = recoveryPermit.value
    // This drives only the button label. For example, a permit created at elapsedRealtime 100000
    // expires at 130000, so the label falls back about one tick after that.
    val freshRecoveryPermitAvailable = savedNewPIN.value &&
        currentPermit?.valid(
            recovery.deviceScope(),
            security.passwordRevision(),
            AdminSession.generation,
            permitClockTick.longValue,
        ) == true

    if (!savedNewPIN.value) {
        // The status column and the pad share the width in a 1:2 ratio.
        Row(
            Modifier
                .fillMaxSize()
                .background(TvColors.background)
                .padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(tvText("重设电视管理密码"), color = TvColors.text, fontSize = TvType.page)
                Text(connection.message, color = TvColors.muted, fontSize = TvType.body)
                ProbeButton(tvText("重新检查恢复授权"), onClick = { connection.retry() })
                ProbeButton(tvText("检查电视网络")) {
                    // runCatching swallows the failure if the device has no activity for the Wi-Fi
                    // settings action.
                    runCatching { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
                }
                TvBackButton(onClick = onBack)
            }
            // When the language option changes, the AndroidView is thrown away and the factory
            // builds a new PinPadView, so any digits already typed are lost.
            key(TvLanguage.option) {
                // recovered runs after the new PIN is saved. Any permit records the scope, password
                // revision and admin generation at that moment and expires 30 seconds later on
                // elapsedRealtime, which wall-clock changes do not move. Its flags are set before
                // retry so the connection reports the saved state.
                AndroidView(
                    factory = {
                        PinPadView(
                            context = context,
                            recover = true,
                            recovered = { withRecoveryPermit ->
                                savedNewPIN.value = true
                                connection.inputVisible = false
                                connection.locallySaved = true
                                if (withRecoveryPermit) recoveryPermit.value = RecoveryManagementPermit(
                                    recovery.deviceScope(),
                                    security.passwordRevision(),
                                    AdminSession.generation,
                                    SystemClock.elapsedRealtime() + 30_000,
                                )
                                connection.retry()
                            },
                            recoveryInputVisible = { connection.inputVisible = it },
                            beforeRecoverySave = { connection.validateForSave() },
                            verified = onManagement,
                        )
                    },
                    modifier = Modifier.weight(2f).fillMaxHeight(),
                    update = { view -> view.syncRecoveryAvailability() },
                )
            }
        }
    } else {
        // Shown after a PIN is saved. The pad is gone, and management access now depends on the
        // permit or a fresh verification.
        Column(
            Modifier
                .fillMaxSize()
                .background(TvColors.background)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tvText("重设电视管理密码"),
                    color = TvColors.text,
                    fontSize = TvType.page,
                    modifier = Modifier.weight(1f),
                )
                TvBackButton(onClick = onBack)
            }
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(tvText("电视管理密码已重设"), color = TvColors.text, fontSize = TvType.page)
                    Text(
                        tvText("新密码已保存。观看约定、用量和锁定保留。"),
                        color = TvColors.muted,
                        fontSize = TvType.body,
                    )
                    Text(connection.message, color = TvColors.muted, fontSize = TvType.body)
                    ProbeButton(
                        tvText(if (freshRecoveryPermitAvailable) "进入家长管理" else "验证新密码进入管理"),
                        onClick = {
                            val generation = AdminSession.generation
                            val consumed = recoveryPermit.value?.consume(
                                recovery.deviceScope(),
                                security.passwordRevision(),
                                generation,
                                SystemClock.elapsedRealtime(),
                            ) == true
                            if (consumed && AdminSession.grantIfCurrent(generation)) onManagement() else onVerifyNew()
                        },
                        tone = TvActionTone.Primary,
                    )
                    // Returns through the same onBack callback as the back button.
                    ProbeButton(tvText("返回观看页")) { onBack() }
                }
            }
        }
    }
}
