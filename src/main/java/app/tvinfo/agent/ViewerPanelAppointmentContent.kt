/*
 * Renders a pending adult appointment inside a column: its start and expiry times formatted by
 * clock for zone, the zone label and a note, then, only on the Home step, a cancel button. The
 * button sets busy and clears message, then calls cancelViewerAppointment. Its callback clears
 * busy, reloads status, info and requirePin through refresh, and shows a success text or the
 * errorText for the returned code.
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
import org.json.JSONObject

internal class ViewerPanelAppointmentContent(
    private val appointment: JSONObject,
    private val zoneLabel: String,
    private val control: LocalControl,
    private val zone: String,
    private val step: MutableState<ViewerStep>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val status: MutableState<JSONObject>,
    private val info: MutableState<JSONObject>,
    private val requirePin: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Text(tvText("待开始的大人预约"), fontSize = TvType.body, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        val start = clock(zone,appointment.optString("startsAt"))
        Text("$start – ${clock(zone,appointment.optString("expiresAt"))}", color = TvColors.accent, fontSize = TvType.body, lineHeight = TvType.bodyLine)
        Text(zoneLabel, color = TvColors.muted, fontSize = TvType.caption, lineHeight = TvType.captionLine)
        Text(tvText("到点需保持开机，不会自动播放。"), color = TvColors.muted, fontSize = TvType.caption, lineHeight = TvType.captionLine)
        if (step.value == ViewerStep.Home) {
            Spacer(Modifier.height(10.dp))
            // Disabling the button while busy stops a second cancel request from starting before
            // the first callback has run.
            ViewerAction(tvText(if (busy.value) "正在取消…" else "取消预约"), enabled = !busy.value, onClick = {
                busy.value = true
                message.value = ""
                control.cancelViewerAppointment {
                    busy.value = false
                    refresh(control,status,info,requirePin)
                    // A null code means the cancel succeeded; any other value is shown through
                    // errorText.
                    message.value = if (it == null) tvText("预约已取消。") else errorText(it)
                }
            })
        }
    }
}
