package app.tvinfo.agent

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import androidx.test.core.app.ApplicationProvider
import app.tvinfo.core.EndingNotice
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/**
 * J23: the reminder, lock and ending overlays on the backend the TV offers (the application
 * overlay, or the accessibility overlay of OverlayAccessibilityService), stepping aside for the
 * system UI and recovering a lost window. A TV with no service entitlement received yet.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class OverlaysTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val main get() = shadowOf(Looper.getMainLooper())
    private val events = CopyOnWriteArrayList<String>()
    private var reminder: ReminderOverlay? = null
    private var service: OverlayAccessibilityService? = null

    // OverlayAccess is a process singleton: each test leaves it with no host and no service.
    @After fun close() { reminder?.close(); service?.onUnbind(Intent()); main.idle() }

    private fun remind(text: String) = ReminderOverlay(context).also {
        reminder = it
        it.show(text, 30, false, { events += "drawn" }, { events += "failed" }) { reason -> events += "lost:$reason" }
        main.idleFor(Duration.ofMillis(100))
    }

    private fun types() = LocalRig.overlays().map { (it.layoutParams as WindowManager.LayoutParams).type }

    /** Turns the accessibility service on as the system binds it. */
    private fun accessibilityOn() = Robolectric.buildService(OverlayAccessibilityService::class.java).create().get().also {
        OverlayAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        main.idle()
        service = it
    }

    @Test fun withoutOverlayPermissionNoReminderIsDrawn() {
        ShadowSettings.setCanDrawOverlays(false)
        remind("喝水时间到了")
        assertEquals(listOf("failed"), events)
        assertTrue(LocalRig.overlays().isEmpty())
    }

    @Test fun aReminderOpensOnTheApplicationOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        remind("喝水时间到了")
        assertEquals(listOf("drawn"), events)
        assertEquals(listOf(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY), types())
    }

    @Test fun theAccessibilityServiceCarriesTheReminderAndItsLossEndsIt() {
        ShadowSettings.setCanDrawOverlays(false)
        val service = accessibilityOn()
        remind("喝水时间到了")
        assertEquals(listOf("drawn"), events)
        assertEquals(listOf(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY), types())
        // Turning the service off leaves no backend: the reminder is lost and removed.
        service.onUnbind(Intent())
        main.idleFor(Duration.ofMillis(600))
        assertEquals(listOf("drawn", "lost:OVERLAY_PERMISSION_LOST"), events)
        assertTrue(LocalRig.overlays().isEmpty())
    }

    @Test fun theEndingWarningStepsAsideForSystemSettingsAndIsRecoveredWhenLost() {
        ShadowSettings.setCanDrawOverlays(true)
        val service = accessibilityOn()
        val ending = EndingOverlay(context)
        ending.update(EndingNotice("DAILY_END", 50))
        main.idleFor(Duration.ofMillis(100))
        assertTrue(LocalRig.overlayShows("今日观看时间还剩"))
        assertEquals(listOf(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY), types())

        // The system settings come to the front: the warning steps aside while that lease holds.
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.android.tv.settings"
        })
        main.idleFor(Duration.ofSeconds(5))
        assertTrue(LocalRig.overlays().isEmpty())
        main.idleFor(Duration.ofSeconds(4))
        assertTrue(LocalRig.overlayShows("今日观看时间还剩"))

        // A window the system removed is put back by the host's recovery on its next poll.
        val window = LocalRig.overlays().single()
        context.getSystemService(WindowManager::class.java).removeViewImmediate(window)
        assertTrue(LocalRig.overlays().isEmpty())
        main.idleFor(Duration.ofSeconds(2))
        assertTrue(LocalRig.overlayShows("今日观看时间还剩"))
        ending.update(null)
    }
}
