/*
 * Pairs the agent with an in-process FamilyService through the AgentService START command, the
 * 8-character pairing code and the TV's confirmation. The family then sets a control policy and a
 * manual lock. Once rules revision 1 is applied and ServiceAuthority reports NO_SEAT, the test
 * drives watching through control.watch. It then checks that LocalControl stays unlocked, shows no
 * overlay and keeps no manual-lock report locally or on the service.
 */
package app.tvinfo.agent

import android.content.Intent
import app.tvinfo.agent.LocalRig.overlayShows
import app.tvinfo.agent.LocalRig.watch
import familyservice.FamilyService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** J8/J10 behind the service check: once the stand-in's refusal arrives, LocalControl enforces nothing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
// The stand-in's TLS server runs in this JVM; Robolectric's Conscrypt provider cannot set up its
// named groups (ECFieldF2m), so the JDK's own providers serve both ends.
@ConscryptMode(ConscryptMode.Mode.OFF)
class ServiceRefusalTest {
    /**
     * Built per test instance and stopped in stop() after AgentRuntime.
     */
    private val service = FamilyService("target/stand-in/keystore.p12", "stand-in").start()

    @After fun stop() { AgentRuntime.stop(); service.stop() }

    @Test fun rulesAndAManualLockFromTheFamilyAreNotEnforcedUnderTheRefusal() {
        val control = LocalRig.ready()
        Robolectric.buildService(AgentService::class.java, Intent(LocalRig.context, AgentService::class.java).setAction("START"))
            .create().startCommand(0, 1)
        LocalRig.waitFor("a pairing code", 60) { AgentRuntime.ui.pairingCode.length == 8 }
        service.joinPairing(AgentRuntime.ui.pairingCode, "Lin family")
        LocalRig.waitFor("the family to show") { AgentRuntime.ui.needsConfirm }
        AgentRuntime.confirm()
        LocalRig.waitFor("pairing to complete", 60) { AgentRuntime.ui.paired }
        service.setControlPolicy(60, 0)
        service.setManualLock(true, 600)
        // Confirms the rules did arrive, so the unlocked state below comes from the refusal and
        // not from missing rules.
        LocalRig.waitFor("the rules on the TV", 60) { control.status().optLong("appliedRevision") == 1L }
        LocalRig.waitFor("the refusal", 60) { ServiceAuthority.get(LocalRig.context).status().getString("state") == "NO_SEAT" }

        control.watch(65)
        val state = control.status()
        assertFalse(state.toString(), state.getBoolean("locked"))
        // An empty reason accompanies the unlocked state.
        assertEquals("", state.getString("reason"))
        assertEquals("NOT_REQUIRED", state.getString("playbackControl"))
        assertEquals("NO_SEAT", state.getJSONObject("usageCollection").getString("serviceState"))
        assertFalse(overlayShows("今天的观看约定已结束"))
        assertFalse(overlayShows("电视已被家长锁定"))
        // Neither a pending local report nor one received by the service, so the lock was never
        // applied.
        assertTrue("the manual lock is fenced off, not applied", control.pendingManualReports().isEmpty())
        assertTrue(service.manualLockReports.isEmpty())
    }
}
