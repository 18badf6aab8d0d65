package app.tvinfo.agent

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

// Scrolls at most 120 px per key press in the given direction.
private suspend fun ScrollState.TvScrollByKey(direction: Int, remaining: Int) {
    // For example, direction -1 with remaining 50 gives -50 px, and remaining 300 gives 120.
    val step = (direction * minOf(120, remaining).toFloat())
    animateScrollBy(step)
}
