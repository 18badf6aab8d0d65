/*
 * Shows two buttons that write to the shared legalPrivacy state: false for the user agreement,
 * true for the privacy policy.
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

internal class LegalPrivacyPanel(
    private val legalPrivacy: MutableState<Boolean?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(tvText("协议与隐私"), fontSize = TvType.section, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        // The state is a nullable Boolean; these buttons only ever assign non-null values, and
        // this panel never sets it back to null.
        ProbeButton(tvText("用户协议"), onClick = { legalPrivacy.value = false })
        Spacer(Modifier.height(10.dp))
        ProbeButton(tvText("隐私政策"), onClick = { legalPrivacy.value = true })
    }
}
