/*
 * When the system connects this notification listener, it restarts AgentService in the foreground
 * with the RESUME action, but only after consent is enabled.
 */
package app.tvinfo.agent

import android.content.Intent
import android.service.notification.NotificationListenerService

class MediaAccessService : NotificationListenerService() {
    override fun onListenerConnected() {
        super.onListenerConnected()
        if (!getSharedPreferences("agent-consent", 0).getBoolean("enabled", false)) {
            return
        }
        // If the start throws, the exception's simple class name is stored under failure in
        // startup-status.
        runCatching { startForegroundService(Intent(this, AgentService::class.java).setAction("RESUME")) }
            .onFailure { error ->
                getSharedPreferences("startup-status", 0).edit()
                    .putString("failure", error.javaClass.simpleName).apply()
            }
    }
}
