/*
 * Shows who is watching now inside a column: the viewer name for category, then either the adult
 * end time until or a child-agreement note. When adult is true it also shows zoneLabel. On the
 * Home or Done step it adds today's child-quota and adult usage durations, read from status.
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

internal class ViewerPanelCategoryContent(
    private val category: String,
    private val adult: Boolean,
    private val until: String,
    private val zoneLabel: String,
    private val step: MutableState<ViewerStep>,
    private val status: MutableState<JSONObject>
) {
    @Composable
    fun ColumnScope.Content() {
        Text(tvText("当前观看者"), color = TvColors.muted, fontSize = TvType.caption)
        Spacer(Modifier.height(12.dp))
        Text(viewerName(category), fontSize = TvType.page, fontWeight = FontWeight.SemiBold, lineHeight = TvType.page * 1.4f)
        Spacer(Modifier.height(10.dp))
        // until is inserted unchanged as the {0} argument, unlike the appointment panel, which
        // formats its times through clock.
        Text(if (adult) tvText("至 {0}", until) else tvText("儿童观看约定生效中"), color = TvColors.accent, fontSize = TvType.body, lineHeight = TvType.bodyLine)
        if (adult) Text(zoneLabel, color = TvColors.muted, fontSize = TvType.caption, lineHeight = TvType.captionLine)
        if (step.value == ViewerStep.Home || step.value == ViewerStep.Done) {
            Spacer(Modifier.height(20.dp))
            // optLong returns 0 when dailySeconds is missing or not numeric, so a status without
            // it shows a zero duration instead of failing.
            Text(tvText("今天已计儿童额度 {0}", tvDuration(status.value.optLong("dailySeconds"))), color = TvColors.muted, fontSize = TvType.caption, lineHeight = TvType.captionLine)
            Text(tvText("大人用量 {0}", tvDuration(status.value.optLong("adultDailySeconds"))), color = TvColors.muted, fontSize = TvType.caption, lineHeight = TvType.captionLine)
        }
    }
}
