/*
 * Starts AgentService with a START intent under Robolectric and pairs it with a local
 * FamilyService by joining the shown code and confirming. It then waits for the licence state
 * NO_SEAT. A text reminder queued at the service arrives in a sync and must end REJECTED with
 * reason SERVICE_INACTIVE. Its receipts must arrive as RECEIVED then REJECTED, and no overlay may
 * show its message.
 */
package app.tvinfo.agent

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import familyservice.FamilyService
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowSettings

/**
 * J7 through the running app: a reminder the family queues reaches the TV in the sync and is
 * refused under the stand-in's licence refusal, with its receipts back at the family service.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RemindersTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val service = FamilyService("target/stand-in/keystore.p12", "stand-in").start()

    @After fun stop() { AgentRuntime.stop(); service.stop() }

    /**
     * Polls for up to 60 s of real time, idling the main looper every 100 ms; the timeout message
     * includes the agent's ui state.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; ui=${AgentRuntime.ui}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    @Test fun aReminderIsRefusedWithServiceInactiveAndTheReceiptsReachTheFamily() {
        ShadowSettings.setCanDrawOverlays(true)
        // Creates the service and delivers one start command with flags 0 and startId 1.
        Robolectric.buildService(AgentService::class.java, Intent(context, AgentService::class.java).setAction("START"))
            .create().startCommand(0, 1)
        waitFor("a pairing code") { AgentRuntime.ui.pairingCode.length == 8 }
        service.joinPairing(AgentRuntime.ui.pairingCode, "Lin family")
        // needsConfirm is set once the family has joined and the TV waits for confirmation, which
        // confirm() gives.
        waitFor("the family to show") { AgentRuntime.ui.needsConfirm }
        AgentRuntime.confirm()
        waitFor("the refusal") { ServiceAuthority.get(context).status().getString("state") == "NO_SEAT" }

        val id = service.queueReminder("TEXT", "该休息眼睛了", displaySeconds = 10)
        // While the service is refused the TV syncs every 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitFor("the final receipt") { service.commandStage(id) == "REJECTED" }
        // Receipts are filtered by commandId, so only this reminder's receipts are compared.
        val receipts = service.receipts.map { it.body }.filter { it.getString("commandId") == id }
        assertEquals(listOf("RECEIVED", "REJECTED"), receipts.map { it.getString("stage") })
        assertEquals("SERVICE_INACTIVE", receipts.last().getString("reasonCode"))
        // Overlay permission was granted at the start, so the missing overlay is not due to a
        // missing permission.
        assertFalse(LocalRig.overlayShows("该休息眼睛了"))
    }
}
