/*
 * Shows a pairing prompt: the requesting family's name in a tinted, outlined card, then an
 * instruction line and one primary button that calls onConfirm. Focus moves onto that button when
 * the prompt appears, so the remote's center key confirms without extra navigation.
 */
package app.tvinfo.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

@Composable
fun PairingConfirmation(family: String, onConfirm: () -> Unit) {
    // Remembered so the same requester survives recomposition and stays attached to the button's
    // modifier.
    val requester = remember { FocusRequester() }
    // Keyed on Unit, so this runs once per entry into composition, not on each recomposition, and
    // only after the button below has attached the requester.
    LaunchedEffect(Unit) { requester.requestFocus() }
    // Background and border share this shape so the fill and outline corners match.
    val softShape = RoundedCornerShape(14.dp)
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(TvColors.accent.copy(alpha = 0.08f), softShape)
                .border(1.dp, TvColors.accent.copy(alpha = 0.28f), softShape)
                .padding(horizontal = 18.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(tvText("请求连接的家庭"), color = TvColors.muted, fontSize = TvType.caption)
            Text(
                family,
                fontSize = TvType.page,
                fontWeight = FontWeight.SemiBold,
                lineHeight = TvType.pageLine,
            )
        }
        Text(
            tvText("核对家庭后，按遥控器中间的确认键。"),
            fontSize = TvType.body,
            lineHeight = TvType.bodyLine,
        )
        // This carries the requester the effect above focuses, so it holds initial focus.
        ProbeButton(
            label = tvText("确认连接此家庭"),
            modifier = Modifier.focusRequester(requester),
            tone = TvActionTone.Primary,
            onClick = onConfirm,
        )
    }
}
