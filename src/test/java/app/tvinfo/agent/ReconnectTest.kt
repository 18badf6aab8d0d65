/*
 * Pairs through the agent with a local FamilyService, then expires the access tokens. It waits for
 * a single refresh, credentialsRevision 1, and a heartbeat sent afterwards carrying a new access
 * token. Revoking the device then sets needsReconnect both in AgentRuntime.ui and in stored state.
 * Reconnecting from management drops the credentials and the flag and shows a new 8-character
 * pairing code. It keeps the PIN and the control state's ledger, latch and manual lock as they
 * were.
 */
package app.tvinfo.agent

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import familyservice.FamilyService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** J4's token branches: a 401 refreshes once; a refused refresh asks to reconnect, which re-pairs keeping local state. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
class ReconnectTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = appContext()
    private val service = FamilyService("target/stand-in/keystore.p12", "stand-in").start()

    @After fun stop() { AgentRuntime.stop(); service.stop() }

    /**
     * Rereads the default NativeState on each call, so each call returns the credentials stored at
     * that moment.
     */
    private fun credentials() = NativeState(context).read().getJSONObject("credentials")

    @Test fun expiredTokenIsRefreshedOnceAndARevokedDeviceReconnectsKeepingPinUsageAndLocks() {
        setParentPin()
        pairThroughAgent(service)
        val first = credentials()
        service.expireAccessTokens()
        waitForAgent("the refresh") { NativeState(context).read().optLong("credentialsRevision") == 1L }
        // The count is taken before the clock moves, so the wait passes only on a heartbeat sent
        // after the refresh.
        val heartbeats = service.heartbeats.size
        advanceClock(301)
        waitForAgent("a heartbeat with the new token") { service.heartbeats.size > heartbeats }
        assertNotEquals(first.getString("accessToken"), credentials().getString("accessToken"))
        // Still 1 after the heartbeat, so the refresh ran exactly once.
        assertEquals(1L, NativeState(context).read().optLong("credentialsRevision"))
        assertFalse(AgentRuntime.ui.needsReconnect)

        // Snapshot of the control state taken before the revocation, for comparison after
        // re-pairing.
        val local = NativeState(context, "control").read()
        service.revokeDevice()
        waitForAgent("the reconnect request") { AgentRuntime.ui.needsReconnect }
        assertTrue(NativeState(context).read().getBoolean("needsReconnect"))

        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.unlockManagement(scenario)
            compose.onNodeWithTag("management.nav.1").performClick()
            compose.onNode(hasText("重新连接家庭") and hasClickAction()).performClick()
            waitForAgent("a new code") { AgentRuntime.ui.pairingCode.length == 8 }
            // The code is shown as two groups of four separated by two spaces, e.g. ABCD1234
            // appears as "ABCD  1234".
            compose.waitForText(AgentRuntime.ui.pairingCode.chunked(4).joinToString("  "))
        }
        val state = NativeState(context).read()
        assertFalse(state.has("credentials") || state.has("needsReconnect"))
        // The service's list of pairing codes must be exactly the new code.
        assertEquals(listOf(AgentRuntime.ui.pairingCode), service.pairingCodes())
        assertTrue(PinSecurity(context).configured())
        val kept = NativeState(context, "control").read()
        // optString gives "" for a missing key, so a key missing from both snapshots also passes;
        // the key itself is the assertion message.
        for (key in listOf("ledger", "latch", "manualLock")) assertEquals(key, local.optString(key), kept.optString(key))
    }
}
