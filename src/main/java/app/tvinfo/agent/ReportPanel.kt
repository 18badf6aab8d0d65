/*
 * Renders the report state as two-space-indented JSON in muted caption text, and redraws it
 * whenever a new object is assigned to report.value.
 */
package app.tvinfo.agent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.tv.material3.Text
import org.json.JSONObject

@Composable
internal fun ColumnScope.ReportPanel(
    report: MutableState<JSONObject>
) {
                    Text(report.value.toString(2), color = TvColors.muted, fontSize = TvType.caption)
}
