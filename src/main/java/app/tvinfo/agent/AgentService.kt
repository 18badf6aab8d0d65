/*
 * Runs the agent as a foreground service with notification 21 and reacts to screen changes and
 * start intents. onCreate loads the language and update checks, posts the notification and
 * registers the screen receiver. onStartCommand then handles REFRESH_LANGUAGE, STOP and START, and
 * uses the enabled and cloudPaused preferences to decide whether the cloud agent runs. Screen-off
 * ends any admin write window, and STOP is honoured only inside that window. refreshLanguage
 * rebuilds the channel and notification text when the configuration changes.
 */
package app.tvinfo.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder

class AgentService : Service() {
  private val screen = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      LocalControl.get(context).screenBoundary(intent.action == Intent.ACTION_SCREEN_ON)
      // Clearing also bumps AdminSession's generation, so a grant requested with the older
      // generation fails after the screen goes off.
      if (intent.action == Intent.ACTION_SCREEN_OFF) AdminSession.clear()
      AgentRuntime.signal(if (intent.action == Intent.ACTION_SCREEN_OFF) "STANDBY_OBSERVED" else "WAKE_OBSERVED")
    }
  }

  override fun onCreate() {
    super.onCreate()
    // Telemetry failures are swallowed so they cannot stop the service from being created.
    runCatching { ProductTelemetry.get(this) }
    TvLanguage.load(this)
    TVUpdates.get(this).startChecks()
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel("tvinfo-agent", tvText("家庭电视连接"), NotificationManager.IMPORTANCE_LOW)
    )
    val notification = buildNotification()
    // On SDK 34 and above the foreground service type is passed explicitly.
    if (Build.VERSION.SDK_INT >= 34) startForeground(21, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    else startForeground(21, notification)
    val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(screen, filter, Context.RECEIVER_NOT_EXPORTED)
    else registerReceiver(screen, filter)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == "REFRESH_LANGUAGE") {
      if (Build.VERSION.SDK_INT >= 34) startForeground(21, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
      else startForeground(21, buildNotification())
      return START_STICKY
    }
    val preferences = getSharedPreferences("agent-consent", MODE_PRIVATE)
    if (intent?.action == "STOP") {
      // Without a valid admin window, the STOP request is ignored and the service keeps running.
      if (!AdminSession.valid()) return START_STICKY
      preferences.edit().putBoolean("cloudPaused", true).apply()
      AgentRuntime.stop(); return START_STICKY
    }
    if (intent?.action == "START") {
      preferences.edit().putBoolean("enabled", true).putBoolean("cloudPaused", false).apply()
    }
    // Unless enabled now or earlier, the service stops and asks not to be restarted.
    if (!preferences.getBoolean("enabled", false)) { stopSelf(); return START_NOT_STICKY }
    LocalControl.get(this)
    runCatching {
      // When cloudPaused is set, only LocalControl is obtained and the runtime is not started.
      if (preferences.getBoolean("cloudPaused", false)) {
        // Keep local control alive without starting outbound cloud work.
      } else AgentRuntime.start(this)
    }.onFailure {
      // An exception while starting the runtime shows an error message and stops the service.
      AgentRuntime.update(AgentUi(message = tvText("本机连接尚未启动，请检查服务配置和私有存储。")))
      stopSelf()
    }
    return START_STICKY
  }
  override fun onDestroy() {
    unregisterReceiver(screen)
    TVUpdates.get(this).stopChecks()
    AgentRuntime.stop()
    super.onDestroy()
  }
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    refreshLanguage(this)
  }
  private fun buildNotification(): Notification {
    val pending = PendingIntent.getActivity(this, 1, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    return Notification.Builder(this, "tvinfo-agent")
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle(tvText("TVInfo 家庭连接正在运行"))
      .setContentText(tvText("本机观看约定运行中；管理操作需要密码。"))
      .setContentIntent(pending)
      .addAction(Notification.Action.Builder(null, tvText("管理员设置"), pending).build())
      .setOngoing(true).build()
  }
  override fun onBind(intent: Intent?): IBinder? = null
  companion object {
    fun refreshLanguage(context: Context) {
      val manager = context.getSystemService(NotificationManager::class.java)
      manager.createNotificationChannel(
        NotificationChannel("tvinfo-agent", tvText("家庭电视连接"), NotificationManager.IMPORTANCE_LOW)
      )
      // Restarts the service only while notification 21 is showing, so a language change does not
      // start a stopped service.
      if (manager.activeNotifications.any { it.id == 21 }) {
        context.startService(Intent(context, AgentService::class.java).setAction("REFRESH_LANGUAGE"))
      }
    }
  }
}
