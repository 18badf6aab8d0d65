package app.tvinfo.agent

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import familyservice.FamilyService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** Pairing against the family service stand-in, through AgentService as "生成配对码" starts it. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PairingTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val service = FamilyService("target/stand-in/keystore.p12", "stand-in").start()

    @After fun stop() { AgentRuntime.stop(); service.stop() }

    @Test fun familyJoinsTheCodeAndTheTvConfirms() {
        Robolectric.buildService(AgentService::class.java, Intent(context, AgentService::class.java).setAction("START"))
            .create().startCommand(0, 1)
        // A complete pairing code has 8 characters.
        waitForAgent("a pairing code") { AgentRuntime.ui.pairingCode.length == 8 }
        assertEquals(listOf(AgentRuntime.ui.pairingCode), service.pairingCodes())

        // `joinPairing` returns the family id that the stored credentials are later compared with.
        val familyId = service.joinPairing(AgentRuntime.ui.pairingCode, "Lin family")
        waitForAgent("the family to show") { AgentRuntime.ui.needsConfirm }
        assertEquals("Lin family", AgentRuntime.ui.family)

        AgentRuntime.confirm()
        waitForAgent("pairing to complete") { AgentRuntime.ui.paired }
        // The credentials are read from `NativeState`, where pairing saved them.
        val credentials = NativeState(context).read().getJSONObject("credentials")
        assertEquals(familyId, credentials.getString("familyId"))
        assertEquals(service.currentDevice(), credentials.getString("deviceId"))

        // The stand-in is the licence server and always refuses: after the next sync the TV
        // reports the service as not enabled, with the stand-in's state.
        waitForAgent("the refusal") { ServiceAuthority.get(context).status().getString("state") == "NO_SEAT" }
        assertFalse(ServiceAuthority.get(context).status().getBoolean("enabled"))
        assertTrue(service.heartbeats.isNotEmpty() || service.capabilities.isNotEmpty())
    }
}
