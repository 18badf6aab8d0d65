/*
 * Starts the agent service with action RESUME after boot, but only when the stored consent flag
 * enabled is true. The boot is recorded first so it waits to be sent. A failure in either step is
 * saved as the exception class name under startup-status, so the receiver does not crash.
 */
package app.tvinfo.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED &&
            context.getSharedPreferences("agent-consent", Context.MODE_PRIVATE)
                .getBoolean("enabled", false)
        ) {
            runCatching {
                BootIdentity(context).observeBoot()
                context.startForegroundService(
                    Intent(context, AgentService::class.java).setAction("RESUME")
                )
            }.onFailure { error ->
                context.getSharedPreferences("startup-status", Context.MODE_PRIVATE)
                    .edit().putString("failure", error.javaClass.simpleName).apply()
            }
        }
    }
}
