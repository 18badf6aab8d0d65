/*
 * Renders the local admin-security section as up to three buttons separated by spacers, working
 * only through objects passed in at construction. The first sets activity.changePin to true. The
 * second exists only while serviceEnabled is true and asks control to unlock for a verified admin,
 * writing the result message into status. The last sets activity.managementUnlocked to false and
 * clears AdminSession.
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

internal class AdminSecurityPanel(
    private val activity: MainActivity,
    private val control: LocalControl,
    private val serviceEnabled: MutableState<Boolean>,
    private val status: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(tvText("本机管理安全"), fontSize = TvType.section, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        ProbeButton(tvText("修改电视管理密码"), onClick = { activity.changePin = true })
        // Reading serviceEnabled.value here makes this composable recompose when it changes, so
        // the unlock button appears or disappears with it.
        if (serviceEnabled.value) {
            Spacer(Modifier.height(12.dp))
            ProbeButton(
                tvText("管理员临时允许 10 分钟"),
                onClick = {
                    control.unlockForVerifiedAdmin { unlocked ->
                        status.value =
                            if (unlocked) {
                                tvText("本机观看控制已更新。")
                            } else {
                                tvText("操作未完成，请检查会员状态并重新验证密码。")
                            }
                    }
                },
            )
        }
        Spacer(Modifier.height(12.dp))
        // This runs with no confirmation step.
        ProbeButton(
            tvText("锁定管理界面"),
            tone = TvActionTone.Danger,
            onClick = {
            activity.managementUnlocked = false
            AdminSession.clear()
        },
        )
    }
}
