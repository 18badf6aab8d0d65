/*
 * Keeps up to eight content focus requesters, most recent first, plus a header requester;
 * restoreContent tries them in order and stops at the first tryTvFocus success.
 */
package app.tvinfo.agent

import androidx.compose.ui.focus.FocusRequester

class TvBackNavigation {
    private val recentContent = ArrayDeque<FocusRequester>()
    val header = FocusRequester()

    fun rememberContent(requester: FocusRequester) {
        recentContent.remove(requester)
        recentContent.addFirst(requester)
        if (recentContent.size > 8) recentContent.removeLast()
    }

    fun forgetContent(requester: FocusRequester) {
        recentContent.remove(requester)
    }

    fun restoreContent(): Boolean =
        recentContent.toList().any { target -> target.tryTvFocus() }
}
