/*
 * Fixed palette for TV screens, from dark background to light text and accent; every color is
 * fully opaque except the translucent white control border.
 */
package app.tvinfo.agent

import androidx.compose.ui.graphics.Color

object TvColors {
    val background = Color(0xFF0D0F15)
    val surface = Color(0xFF161920)
    val control = Color(0xFF1C222D)
    val controlBorder = Color.White.copy(alpha = 0.12f)
    val text = Color(0xFFEDEBE7)
    val muted = Color(0xFFA9AEB8)
    val accent = Color(0xFFADC1EC)
    val accentSoft = Color(0xFF242D42)
    val border = Color(0xFF70757E)
    val onAccent = Color(0xFF101622)
}
