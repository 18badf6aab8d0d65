/*
 * Draws the connection part of a TV screen column from one AgentUi snapshot and wires its buttons
 * to AgentRuntime or AgentService. invoke picks the main content by priority: confirmation first,
 * then the paired or reconnect text, then the pairing code, then the plain message. The buttons
 * below follow the same flags. The only state written here is status, when toggleService fails.
 */
package app.tvinfo.agent

import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

internal class ConnectionProbePanel(
  private val connection: AgentUi,
  private val connectionLabel: String,
  private val connectionHint: String,
  private val activity: MainActivity,
  private val status: MutableState<String>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    // needsConfirm outranks every other flag, so a pending confirmation hides the label, the code
    // and the message even when paired is also true.
    if (connection.needsConfirm) {
      PairingConfirmation(connection.family) { AgentRuntime.confirm() }
    } else if (connection.paired || connection.needsReconnect) {
      Text(connectionLabel, fontSize = TvType.section, fontWeight = FontWeight.SemiBold)
      if (connection.paired && connection.family.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Text(tvText("\u5f53\u524d\u5bb6\u5ead\uff1a{0}", connection.family), color = TvColors.muted, fontSize = TvType.body)
      }
      Spacer(Modifier.height(12.dp))
      Text(connectionHint, color = TvColors.muted, fontSize = TvType.body, lineHeight = TvType.bodyLine)
    } else if (connection.pairingCode.isNotBlank()) {
      PairingCodeContent(connection.pairingCode)
    } else {
      Text(connection.message, color = TvColors.muted, fontSize = TvType.body, lineHeight = TvType.bodyLine)
    }
    // While confirming, no spacer or main button is drawn, because PairingConfirmation is given
    // its own confirm action.
    if (!connection.needsConfirm) Spacer(Modifier.height(16.dp))
    if (connection.needsReconnect) {
      ProbeButton(tvText("\u91cd\u65b0\u8fde\u63a5\u5bb6\u5ead"), tone = TvActionTone.Primary) { AgentRuntime.repair() }
    } else if (!connection.needsConfirm) {
      // active is checked before paired: active gives the first text whether paired or not,
      // inactive and paired gives the second, and inactive and unpaired gives the third.
      val label = if (connection.active) "\u6682\u505c\u5bb6\u5ead\u8fde\u63a5" else if (connection.paired) "\u6062\u590d\u5bb6\u5ead\u8fde\u63a5" else "\u751f\u6210\u914d\u5bf9\u7801"
      ProbeButton(tvText(label), tone = if (connection.active) TvActionTone.Secondary else TvActionTone.Primary) {
        toggleService(connection, activity, status)
      }
    }
    // Shown only for active=true, paired=false, needsReconnect=false and needsConfirm=false; any
    // other combination hides it.
    if (connection.active && !connection.paired && !connection.needsReconnect && !connection.needsConfirm) {
      Spacer(Modifier.height(10.dp))
      ProbeButton(tvText("\u91cd\u65b0\u751f\u6210\u914d\u5bf9\u7801")) { AgentRuntime.renew() }
    }
  }

  /**
   * STOP goes through startService and START through startForegroundService; a thrown call is
   * caught by runCatching and becomes a status message.
   */
  private fun toggleService(connection: AgentUi, activity: MainActivity, status: MutableState<String>) {
    val action = if (connection.active) "STOP" else "START"
    val intent = Intent(activity, AgentService::class.java).setAction(action)
    val result = runCatching { if (connection.active) activity.startService(intent) else activity.startForegroundService(intent) }
    if (result.isFailure) status.value = tvText("\u8fde\u63a5\u6682\u672a\u542f\u52a8\uff0c\u8bf7\u68c0\u67e5\u7cfb\u7edf\u9650\u5236\u3002")
  }

}
