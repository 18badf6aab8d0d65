/*
 * Pairs a ScrollState with an observable float, top, whose writes recompose any readers.
 */
package app.tvinfo.agent

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

internal class TvScrollArea(val scroll: ScrollState) {
    private val topState = mutableFloatStateOf(0f)
    var top by topState
}
