/*
 * Restores TV focus one frame after a screen change. In section 4, a pending language key first
 * tries its own target. Section 0 is left alone while an overview target is set. Otherwise, focus
 * falls back to navigationFocus at the section index.
 */
package app.tvinfo.agent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

private class FocusRestoreTask(
  private val languageTargets: Map<String, FocusRequester>,
  private val navigationFocus: List<FocusRequester>,
  private val returnToLanguage: MutableState<String?>,
  private val section: MutableIntState,
  private val overviewRestoreTarget: MutableState<String?>,
) {
  suspend fun run() {
    val languageKey = returnToLanguage.value
    // The key is cleared before waiting, so it is used only once.
    returnToLanguage.value = null
    // Wait one frame so the focus targets are attached.
    withFrameNanos {}
    if (section.intValue == 4 && languageKey != null) {
      languageTargets[languageKey]?.let { target ->
        if (target.tryTvFocus()) return
      }
    }
    if (section.intValue == 0 && overviewRestoreTarget.value != null) return
    navigationFocus[section.intValue].tryTvFocus()
  }
}
