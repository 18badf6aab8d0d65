/*
 * Fixed, fully opaque colors for primary, focused, pressed, card and danger states of TV controls.
 */
package app.tvinfo.agent

import androidx.compose.ui.graphics.Color

object TvFocusColors {
    val primary = Color(0xFF34476C)
    val onPrimary = Color(0xFFE5ECFF)
    val focused = Color(0xFFF5F2EA)
    val pressed = Color(0xFFD4DBED)
    val cardPressed = Color(0xFF2E3E56)
    val card = Color(0xFF364761)
    val cardMuted = Color(0xFFC5CCD8)
    val danger = Color(0xFF4A2730)
    val dangerInk = Color(0xFF6F2534)
}
