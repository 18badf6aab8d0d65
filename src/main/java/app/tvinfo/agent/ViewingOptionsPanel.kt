/*
 * Shows the local viewing-control state and one action button, taking its texts and its action
 * from the flags of a LocalViewingOptions state. Each click goes to LocalControl, with
 * viewingActionResult passed as the completion callback.
 */
package app.tvinfo.agent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

@Composable
internal fun ColumnScope.ViewingOptionsPanel(
    control: LocalControl,
    viewingActionResult: (Boolean) -> Unit,
    viewingOptions: MutableState<LocalViewingOptions>
) {
                    // todayUnlocked is checked before offlineProtection, so when both are true the
                    // heading reads as unlocked.
                    Text(
                        tvText(when {
                            viewingOptions.value.todayUnlocked -> "今天已解锁"
                            viewingOptions.value.offlineProtection -> "离线保护中"
                            else -> "本机观看控制"
                        }),
                        fontSize = TvType.section,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The note appears when unlocking is possible or offline protection is on.
                    // Offline protection picks the restart note even when canUnlockToday is also
                    // true.
                    if (viewingOptions.value.canUnlockToday || viewingOptions.value.offlineProtection) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            tvText(
                                if (viewingOptions.value.offlineProtection) "重启后原限制继续生效，联网后核验会员。"
                                else "今日解锁到家庭时区午夜或会员到期时结束。"
                            ),
                            color = TvColors.muted,
                            fontSize = TvType.body
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    val canRestore = viewingOptions.value.canRestore
                    // The order is restore first, then the offline admin allowance, then unlocking
                    // today. With canRestore false and offlineProtection true, the label is the
                    // 10-minute admin allowance and the click calls unlockForVerifiedAdmin.
                    val titleText = if (canRestore) tvText("恢复原限制")
                        else if (viewingOptions.value.offlineProtection) tvText("管理员临时允许 10 分钟")
                        else tvText("今天解锁")
                    ProbeButton(titleText, tone = if (canRestore) TvActionTone.Secondary else TvActionTone.Primary) {
                        if (canRestore) control.endTemporaryAllowance(viewingActionResult)
                        else if (viewingOptions.value.offlineProtection) control.unlockForVerifiedAdmin(viewingActionResult)
                        else control.unlockToday(viewingActionResult)
                    }
}
