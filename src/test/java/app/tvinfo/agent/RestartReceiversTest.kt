/*
 * Sends boot and package-replacement broadcasts and calls the notification listener's connect. It
 * then reads Robolectric's record of started services to check that each path starts AgentService
 * with action RESUME only when the "agent-consent" preference "enabled" is true.
 * BootIdentity.pendingBoot shows whether the boot was noted. The third test calls BootReceiver
 * directly with a context that refuses the foreground start, and expects the exception's simple
 * name in the "startup-status" preferences.
 */
package app.tvinfo.agent

import android.app.ForegroundServiceStartNotAllowedException
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J3: boot, app update and the notification listener's connect restart AgentService only after consent. */
@RunWith(RobolectricTestRunner::class)
class RestartReceiversTest {
    /**
     * A getter, so each read takes the shadow of the current application and sees every start
     * recorded so far.
     */
    private val app get() = shadowOf(appContext() as android.app.Application)

    /**
     * commit writes synchronously, so the receivers already read consent when restartSignals runs.
     */
    private fun saveConsent() = appContext().getSharedPreferences("agent-consent", Context.MODE_PRIVATE)
        .edit().putBoolean("enabled", true).commit()

    /** Boot and package replacement as Android broadcasts them to the manifest's receivers, then the listener's connect. */
    private fun restartSignals() {
        appContext().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(appContext().packageName))
        appContext().sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(appContext().packageName))
        // Idling the main looper delivers both broadcasts before the listener connects, so all
        // three starts are recorded by the time the assertions run.
        shadowOf(Looper.getMainLooper()).idle()
        Robolectric.buildService(MediaAccessService::class.java).create().get().onListenerConnected()
    }

    @Test fun withConsentEachSignalResumesTheAgentServiceAndBootIsObserved() {
        saveConsent()
        restartSignals()
        val started = app.allStartedServices
        // Three starts, one each for boot, package replacement and the listener's connect.
        assertEquals(3, started.size)
        started.forEach {
            assertEquals("RESUME", it.action)
            assertEquals(ComponentName(appContext(), AgentService::class.java), it.component)
        }
        assertNotNull(BootIdentity(appContext()).pendingBoot())
    }

    @Test fun withoutConsentNothingStarts() {
        restartSignals()
        assertEquals(emptyList<Intent>(), app.allStartedServices)
        assertNull(BootIdentity(appContext()).pendingBoot())
    }

    @Test fun aBootStartRefusedBySystemIsSavedUnderStartupStatus() {
        saveConsent()
        // Android 12+ refuses a foreground-service start from the background with this exception.
        val refusing = object : ContextWrapper(appContext()) {
            override fun startForegroundService(service: Intent) =
                throw ForegroundServiceStartNotAllowedException("background start not allowed")
        }
        // onReceive is called directly with the refusing wrapper, so the start goes through its
        // throwing startForegroundService.
        BootReceiver().onReceive(refusing, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals("ForegroundServiceStartNotAllowedException",
            appContext().getSharedPreferences("startup-status", Context.MODE_PRIVATE).getString("failure", null))
    }
}
