/*
 * While management stays unlocked, copies status, viewing options, service permission, rule
 * preview and speech status into MutableState once per second.
 */
package app.tvinfo.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class StatusRefreshLoop(
  private val activity: MainActivity,
  private val control: LocalControl,
  private val authority: ServiceAuthority,
  private val usage: MutableState<JSONObject>,
  private val viewingOptions: MutableState<LocalViewingOptions>,
  private val serviceEnabled: MutableState<Boolean>,
  private val rulePreview: MutableState<JSONObject?>,
  private val speechStatus: MutableState<JSONObject>,
) {
  suspend fun run() {
    while (activity.managementUnlocked) {
      // An expired session only clears the flag, so this pass still finishes before the while
      // check stops the loop.
      if (!AdminSession.valid()) activity.managementUnlocked = false
      usage.value = control.status()
      viewingOptions.value = control.viewingOptions
      serviceEnabled.value = authority.localAllowed()
      // Only rulePreview runs on Dispatchers.IO.
      rulePreview.value = withContext(Dispatchers.IO) { control.rulePreview() }
      speechStatus.value = AgentRuntime.speechStatus()
      delay(1000)
    }
  }
}
