/*
 * After an app update, restarts AgentService with RESUME, but only when the enabled flag in
 * agent-consent preferences is set.
 */
package app.tvinfo.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PackageUpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED || !context.getSharedPreferences("agent-consent", Context.MODE_PRIVATE).getBoolean("enabled",false)) return
        // Any exception here is dropped instead of crashing the receiver.
        runCatching {
            LocalControl.get(context)
            context.startForegroundService(Intent(context, AgentService::class.java).setAction("RESUME"))
        }
    }
}
