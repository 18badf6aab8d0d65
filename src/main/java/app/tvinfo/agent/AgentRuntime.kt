/*
 * Keeps at most one NativeAgent and forwards commands to it, doing nothing or returning a fallback
 * when none is running. The UI state is Compose state that update writes only on the main thread.
 */
package app.tvinfo.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

object AgentRuntime {
  private var agent: NativeAgent? = null
  var ui by mutableStateOf(AgentUi())
    private set
  private val main = Handler(Looper.getMainLooper())
  fun update(value: AgentUi) { main.post { ui = value } }

  fun start(context: Context) {
    // Calling start again while an agent exists does nothing.
    if (agent == null) agent = NativeAgent(context.applicationContext).apply { start() }
  }
  fun confirm() = agent?.confirm() ?: Unit
  fun renew() = agent?.renew() ?: Unit
  fun repair() = agent?.repair() ?: Unit
  fun speechStatus(): JSONObject =
    agent?.speechStatus() ?: JSONObject().put("reason", "AGENT_NOT_RUNNING").put("languages", JSONArray())
  fun refreshSpeech() { agent?.refreshSpeech() }
  fun signal(kind: String) { agent?.signal(kind) }
  fun quotaLocked() { agent?.quotaLocked() }
  fun stop() {
    agent?.stop()
    agent = null
    // copy reads ui as it is now, and posts run in order, so this replaces any update queued
    // before it.
    update(ui.copy(active = false, message = tvText("连接已暂停，电视不会接收新的提醒。")))
  }
}
