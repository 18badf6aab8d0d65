/*
 * Runs the agent against an in-process FamilyService over TLS and checks what it reports:
 * hardware, capabilities and the locally queued telemetry. One test goes through pairing,
 * identifier-consent withdrawal, a 24-hour clock jump and telemetry-consent withdrawal in that
 * order. Each step waits until the service's recorded lists or the agent's saved state reach the
 * expected size. The agent's state lives in two NativeState stores: the default one holds
 * capabilityRevision and pendingCapabilities, and "telemetry" holds the queued entries, scope and
 * consent flag.
 */
package app.tvinfo.agent

import familyservice.FamilyService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowSettings

/** J21 hardware and capabilities reports, J22 product telemetry, through the running agent. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ReportsTest {
    private val context = appContext()
    /**
     * Started when the test instance is built, so each test method gets its own server, and stop()
     * shuts it down after the agent.
     */
    private val service = FamilyService("target/stand-in/keystore.p12", "stand-in").start()

    @After fun stop() { AgentRuntime.stop(); service.stop() }

    /**
     * Each queued entry keeps its event as a JSON string under "body", so it is parsed a second
     * time. For example, {"body":"{\"event\":\"readiness\"}"} becomes one object with event
     * readiness. A missing entries array gives an empty list.
     */
    private fun telemetry(): List<JSONObject> = NativeState(context, "telemetry").read().optJSONArray("entries")
        ?.let { e -> (0 until e.length()).map { JSONObject(e.getJSONObject(it).getString("body")) } }.orEmpty()

    @Test fun hardwareAndCapabilitiesAreReportedAndTelemetryIsKeptUntilConsentIsWithdrawn() {
        pairThroughAgent(service)
        // Waits for both the first hardware report and the local capabilityRevision of 1, so the
        // assertions below see one settled state.
        waitForAgent("the first reports") { service.hardware.isNotEmpty() && NativeState(context).read().optLong("capabilityRevision") == 1L }
        assertTrue(service.hardware[0].body.getBoolean("identifierConsent"))
        assertEquals(1L, service.capabilities.single().body.getLong("revision"))
        assertFalse(NativeState(context).read().has("pendingCapabilities"))

        // Consent withdrawn: reported again at once, without identifiers.
        DeviceHardware.withdrawIdentifierConsent(context)
        // No clock advance happens before this wait, so the second report must come from the
        // withdrawal itself.
        waitForAgent("the report after consent changed") { service.hardware.size == 2 }
        assertEquals("NOT_AUTHORIZED", service.hardware[1].body.getString("identifierStatus"))
        assertFalse(service.hardware[1].body.has("androidId"))
        // Overlay permission granted: the next sync reports capabilities under the next revision;
        // 24 hours on, the hardware again.
        ShadowSettings.setCanDrawOverlays(true)
        // 24 × 3600 = 86,400 seconds, which makes the daily hardware report due along with the
        // capabilities changed by the overlay grant.
        advanceClock(24 * 3600L)
        waitForAgent("the daily report and new capabilities") { service.hardware.size == 3 && service.capabilities.size == 2 }
        assertEquals(2L, service.capabilities[1].body.getLong("revision"))
        assertEquals("unverified", service.capabilities[1].body.getJSONObject("banner").getString("state"))

        // Telemetry: pairing, readiness under the refusal and request results, under the device's scope.
        val kept = telemetry()
        // The telemetry store is scoped to the device ID that the service currently has on record.
        assertEquals(service.currentDevice(), NativeState(context, "telemetry").read().getString("scope"))
        assertTrue(kept.toString(), kept.any { it.getString("event") == "pairing_result" && it.getString("outcome") == "succeeded" })
        assertTrue(kept.toString(), kept.any { it.getString("event") == "readiness" && it.getString("serviceState") == "NO_SEAT" && !it.getBoolean("allowed") })
        assertTrue(kept.toString(), kept.any { it.getString("event") == "request_result" && it.getString("category") == "connection" })
        // Withdrawn: the queue is dropped and later requests keep nothing.
        ProductTelemetry.get(context).withdrawConsent()
        // Read right after withdrawConsent returns, so the queue is already empty without any
        // wait.
        assertEquals(emptyList<JSONObject>(), telemetry())
        // The heartbeat count before the 301-second jump. One more heartbeat proves the agent made
        // a request after withdrawal, and that request must still leave the queue empty.
        val heartbeats = service.heartbeats.size
        advanceClock(301)
        waitForAgent("another heartbeat") { service.heartbeats.size > heartbeats }
        assertEquals(emptyList<JSONObject>(), telemetry())
        assertFalse(NativeState(context, "telemetry").read().getBoolean("consent"))
    }
}
