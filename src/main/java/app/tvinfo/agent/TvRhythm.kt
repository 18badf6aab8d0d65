package app.tvinfo.agent

import androidx.compose.ui.unit.dp

/** Vertical spacing shared by the cards. */
object TvRhythm {
    val cardTitleToBody = 6.dp
}
