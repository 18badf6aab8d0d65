package app.tvinfo.agent

import android.content.Intent
import android.os.Looper
import familyservice.FamilyService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Bounded wait on the agent's background thread while the main looper runs. */
internal fun waitForAgent(what: String, seconds: Int = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what; ui=${AgentRuntime.ui}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
    }
}

/**
 * Lets the agent finish what it has in flight (the stand-in records a request before answering),
 * then runs the device clock [seconds], with the main looper's tasks due meanwhile.
 */
internal fun advanceClock(seconds: Long) {
    Thread.sleep(1500)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}

/** AgentService started with [intent]; the family joins its code and the TV confirms. */
internal fun pairThroughAgent(service: FamilyService, intent: Intent = Intent(appContext(), AgentService::class.java).setAction("START")) {
    Robolectric.buildService(AgentService::class.java, intent).create().startCommand(0, 1)
    waitForAgent("a pairing code") { AgentRuntime.ui.pairingCode.length == 8 }
    service.joinPairing(AgentRuntime.ui.pairingCode, "Lin family")
    waitForAgent("the family to show") { AgentRuntime.ui.needsConfirm }
    AgentRuntime.confirm()
    waitForAgent("pairing to complete") { AgentRuntime.ui.paired }
}
