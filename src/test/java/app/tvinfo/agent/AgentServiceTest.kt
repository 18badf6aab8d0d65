package app.tvinfo.agent

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** J2: AgentService as its intents drive it, on a device with no family service reachable. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class AgentServiceTest {
    private val consent get() = appContext().getSharedPreferences("agent-consent", Context.MODE_PRIVATE)
    private val localControlInstance = LocalControl::class.java.getDeclaredField("instance").apply { isAccessible = true }
    private lateinit var service: ServiceController<AgentService>
    private var startId = 0

    private fun command(action: String) = service.withIntent(Intent(appContext(), AgentService::class.java).setAction(action))
        .startCommand(0, ++startId).also { shadowOf(Looper.getMainLooper()).idle() }
    private fun cloudRunning() = AgentRuntime.speechStatus().optString("reason") != "AGENT_NOT_RUNNING"

    // Each test starts as a fresh process would: no local control yet, no agent, no admin window.
    @Before fun freshProcess() {
        localControlInstance.set(null, null)
        service = Robolectric.buildService(AgentService::class.java).create()
    }
    @After fun stopService() { service.destroy(); AdminSession.clear() }

    @Test fun startRunsCloudAndLocalControlUnderNotification21AndSignalsReachThem() {
        assertEquals(null, localControlInstance.get(null))
        command("START")
        assertTrue(consent.getBoolean("enabled", false))
        assertTrue(cloudRunning())
        val control = localControlInstance.get(null) as LocalControl
        val foreground = shadowOf(service.get())
        assertFalse(foreground.isStoppedBySelf)
        assertEquals(21, foreground.lastForegroundNotificationId)
        val notification = foreground.lastForegroundNotification
        assertEquals("tvinfo-agent", notification.channelId)
        assertEquals("TVInfo 家庭连接正在运行", notification.extras.getString("android.title"))
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component?.className)
        assertTrue(shadowOf(notification.contentIntent).isActivity)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.actions.single().actionIntent).savedIntent.component?.className)

        // Screen off ends the admin window and reaches local control's boundary at once.
        AdminSession.grantIfCurrent(AdminSession.generation)
        // Local control's worker runs the boundary tick (screen off) before this probe, unless a periodic tick
        // (every 1 s, reading the still interactive power state) falls in the instant between the two.
        val worker = LocalControl::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(control)
            as java.util.concurrent.ExecutorService
        appContext().sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        val afterScreenOff = worker.submit(java.util.concurrent.Callable { control.status() }).get()
        assertFalse(afterScreenOff.getBoolean("screenInteractive"))
        assertFalse(AdminSession.valid())

        // A language change reposts notification 21 in the new language through REFRESH_LANGUAGE.
        TvLanguage.select(appContext(), "en")
        val refresh = shadowOf(appContext() as Application).nextStartedService
        assertEquals("REFRESH_LANGUAGE", refresh.action)
        service.withIntent(refresh).startCommand(0, ++startId)
        assertEquals(21, foreground.lastForegroundNotificationId)
        assertEquals("TVInfo family connection is running", foreground.lastForegroundNotification.extras.getString("android.title"))
        TvLanguage.select(appContext(), "system")
    }

    @Test fun stopOutsideAnAdminWindowIsIgnored() {
        command("START")
        command("STOP")
        assertTrue(cloudRunning())
        assertFalse(consent.getBoolean("cloudPaused", false))
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun stopInAnAdminWindowPausesCloudWorkWhileLocalControlStaysUntilStart() {
        // Consent saved by an earlier START; a RESUME (boot, update) brings the agent back.
        consent.edit().putBoolean("enabled", true).commit()
        command("RESUME")
        assertTrue(cloudRunning())
        AdminSession.grantIfCurrent(AdminSession.generation)
        command("STOP")
        assertFalse(cloudRunning())
        assertTrue(consent.getBoolean("cloudPaused", false))
        assertEquals("连接已暂停，电视不会接收新的提醒。", AgentRuntime.ui.message)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        // A sticky restart keeps the pause; local control is up, cloud work is not.
        localControlInstance.set(null, null)
        command("RESUME")
        assertFalse(cloudRunning())
        assertTrue(localControlInstance.get(null) != null)
        command("START")
        assertTrue(cloudRunning())
        assertFalse(consent.getBoolean("cloudPaused", true))
    }

    @Test fun withoutConsentTheServiceStopsItself() {
        command("RESUME")
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(cloudRunning())
        assertFalse(consent.getBoolean("enabled", false))
    }
}
