/*
 * Shows the heartbeat interval and offline threshold read from connection, each converted to Long
 * and formatted by tvDuration, then adds a muted note. It only reads AgentUi fields and changes no
 * state.
 */
package app.tvinfo.agent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.tv.material3.Text

internal class HeartbeatPanel(private val connection: AgentUi) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(tvText("连接心跳"), fontSize = TvType.section, fontWeight = FontWeight.SemiBold)
        CapabilityLine(tvText("心跳间隔"), tvDuration(connection.heartbeatSeconds.toLong()))
        // The formatted threshold fills the {0} placeholder in the template text.
        CapabilityLine(tvText("离线判定"), tvText("超过 {0} 无心跳", tvDuration(connection.offlineAfterSeconds.toLong())))
        Text(
            tvText("由管理后台统一配置，电视联网后自动获取。家长操作不等待下一次心跳。"),
            color = TvColors.muted,
            fontSize = TvType.body,
            lineHeight = TvType.bodyLine,
        )
    }
}
