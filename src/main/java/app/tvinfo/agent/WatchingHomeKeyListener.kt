/*
 * Sets usedHome to true on any key-down event and always returns false, so the event stays
 * unconsumed and other key handlers still receive it.
 */
package app.tvinfo.agent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

class WatchingHomeKeyListener(private val usedHome: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown) usedHome.value = true
        return false
    }
}
