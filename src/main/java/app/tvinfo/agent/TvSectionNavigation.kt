package app.tvinfo.agent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

/**
 * Remembers which rail entry focus entered the content from, so focus can
 * return to that entry instead of the current section's.
 */
class TvSectionNavigation(
    val rail: List<FocusRequester>,
    val content: FocusRequester,
) {
    private var entry by mutableIntStateOf(-1)

    /**
     * The entry is recorded only when focus really moved into the content.
     */
    fun enter(index: Int): Boolean = content.tryTvFocus().also { if (it) entry = index }
    /**
     * Without a recorded entry this falls back to the section's own rail item. The section must be
     * a valid rail index.
     */
    fun target(section: Int) = rail.getOrNull(entry) ?: rail[section]
    fun reset() { entry = -1 }
}
