/*
 * Renders a TV service-status card from a JSON status object. The "notice" code picks a title and
 * a body, and some codes also add an ending-soon line, a deadline block or a closing caption.
 * Nothing is drawn if the notice is absent, empty or not one of the ten codes listed. Every string
 * goes through tvText before display. The title, body and timezone lines report their layout and
 * font size to TvLayoutDiagnostics under the keys "service.title", "service.body" and
 * "service.timezone".
 */
package app.tvinfo.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import app.tvinfo.core.serviceDeadline

import org.json.JSONObject

@Composable
fun ServiceNoticeView(status: JSONObject, timezone: String) {
    // An absent or empty "notice" returns here, before any UI is emitted.
    val notice = status.optString("notice").takeIf { it.isNotEmpty() } ?: return
    // Any code outside this list returns here, so the body lookup below only ever sees the listed
    // codes.
    val title = when (notice) {
        "TRIAL" -> "7天体验中"
        "TRIAL_ENDING_SOON" -> "7天体验即将到期"
        "GIFT" -> "家庭会员已生效"
        "GIFT_ENDING_SOON" -> "赠送会员即将到期"
        "NO_SEAT" -> "尚未启用服务"
        "OFFLINE_REBOOT" -> "离线保护中"
        "VERIFY" -> "服务需要联网核验"
        "EXPIRED" -> "服务已到期"
        "RESUME_REQUIRED" -> "服务尚未启用"
        "UNAVAILABLE" -> "服务暂不可用"
        else -> return
    }
    // Each body is picked by the same code as the title, and both lists name the same ten codes.
    val body = when (notice) {
        "TRIAL" -> "7天体验中，到期不会自动扣费。"
        "TRIAL_ENDING_SOON" -> "未续订的电视观看约定将暂停。"
        "GIFT" -> "这台电视已启用会员服务。"
        "GIFT_ENDING_SOON" -> "可在手机查看家庭会员，到期不会自动扣费。"
        "NO_SEAT" -> "这台电视尚未启用服务，请在手机选择服务电视。"
        "OFFLINE_REBOOT" -> "重启后原限制继续生效，联网后核验会员。"
        "VERIFY" -> "服务需要联网核验，观看约定暂已暂停。联网后将重新检查。"
        "EXPIRED" -> "请在手机查看家庭订阅。"
        "RESUME_REQUIRED" -> "服务尚未启用，请在手机确认恢复。"
        "UNAVAILABLE" -> "请在手机查看家庭订阅。"
        else -> "服务尚未启用，请在手机确认恢复。"
    }
    // This is the card: full width, surface colour, 16dp rounded corners, 24dp inner padding and
    // 12dp between rows.
    Column(
        Modifier.fillMaxWidth().background(TvColors.surface, RoundedCornerShape(16.dp)).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            tvText(title),
            color = TvColors.accent,
            fontSize = TvType.section,
            fontWeight = FontWeight.Medium,
            lineHeight = TvType.sectionLine,
            onTextLayout = { result: TextLayoutResult -> TvLayoutDiagnostics.text("service.title", result, TvType.section.value) }
        )
        // Only the two ending-soon codes insert this fixed line between the title and the body.
        if (notice in setOf("TRIAL_ENDING_SOON", "GIFT_ENDING_SOON")) {
            Text(tvText("24小时内到期"), fontSize = TvType.body, lineHeight = TvType.bodyLine)
        }
        Text(
            tvText(body),
            fontSize = TvType.body,
            lineHeight = TvType.bodyLine,
            onTextLayout = { result: TextLayoutResult -> TvLayoutDiagnostics.text("service.body", result, TvType.body.value) }
        )
        // Only the trial, gift and expired codes get a deadline block. A missing "serviceUntil"
        // reaches serviceDeadline as 0 through optLong, together with the timezone and the current
        // language code.
        if (notice in setOf("TRIAL", "TRIAL_ENDING_SOON", "GIFT", "GIFT_ENDING_SOON", "EXPIRED")) {
            val deadline = serviceDeadline(status.optLong("serviceUntil"), timezone, TvLanguage.code())
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                if (deadline != null) {
                    // The "tnum" feature gives tabular digits, so each digit of the date and time
                    // takes the same width.
                    Text(
                        tvText("{0}到期", deadline.dateTime),
                        fontSize = TvType.caption,
                        lineHeight = TvType.captionLine,
                        style = TvType.textStyle.copy(fontFeatureSettings = "tnum")
                    )
                    Text(
                        tvTimezoneLabel(timezone, deadline.instant),
                        color = tvCardMuted(),
                        fontSize = TvType.caption,
                        lineHeight = TvType.captionLine,
                        onTextLayout = { result: TextLayoutResult -> TvLayoutDiagnostics.text("service.timezone", result, TvType.caption.value) }
                    )
                } else if (status.optLong("serviceUntil") > 0L) {
                    // If serviceDeadline returns null and serviceUntil is positive, this fallback
                    // caption is shown. If serviceUntil is 0 or negative, the block stays empty.
                    Text(tvText("时区不可用"), color = tvCardMuted(), fontSize = TvType.caption, lineHeight = TvType.captionLine)
                }
            }
        }
        // Only the trial-ending-soon code adds this closing muted caption.
        if (notice == "TRIAL_ENDING_SOON") {
            Text(tvText("配置和记录保留，不会自动扣费。"), color = tvCardMuted(), fontSize = TvType.caption, lineHeight = TvType.captionLine)
        }
    }
}
