/*
 * Checks ServiceExecutionGate, which judges a ServiceEntitlement by boot id and elapsed time. On
 * boot "b" server time is serverMillis plus elapsed since the 5_000 anchor, so the lease ends at
 * elapsed 5_000 + day and service at 5_000 + 10 days. On other boots only an
 * OfflineExpiryCheckpoint bounds time. advance and accept can stop the gate into a quiet state
 * that later entitlements do not lift in these tests.
 */
package app.tvinfo.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ServiceExecutionGateTest {
    private val server = 1_000_000_000L
    private val day = 86_400_000L
    private val until = server + 10 * day
    private val entitlement = ServiceEntitlement(true, state = "ACTIVE", familyId = "f", deviceId = "d", serverMillis = server,
        serviceUntil = until, leaseUntil = server + day, resumeRevision = 1, issuedSequence = 1)
    private val gate = ServiceExecutionGate(entitlement, "b", 5_000, anchorReceivedElapsed = 5_000)
    private val stopped = gate.copy(quiet = true)
    private fun with(change: ServiceEntitlement.() -> ServiceEntitlement) = gate.copy(snapshot = entitlement.change())

    @Test fun localReasonOrder() {
        // Reasons in order: no entitlement, no seat before disabled, and disabled before expired.
        // An expiry at serviceUntil = server shows even on boot "c". Other boots, elapsed before
        // the anchor, or before anchorReceivedElapsed, are untrusted. A stopped gate is EXPIRED
        // past expiry and otherwise RESUME_REQUIRED.
        assertEquals(listOf("LEGACY", "NO_SEAT", "RESUME_REQUIRED", "EXPIRED", "TIME_UNTRUSTED", "TIME_UNTRUSTED", "TIME_UNTRUSTED",
            "EXPIRED", "RESUME_REQUIRED", "ACTIVE"), listOf(ServiceExecutionGate().localReason("x", 0),
            with { copy(available = false, state = "NO_SEAT", enabled = false) }.localReason("b", 6_000),
            with { copy(enabled = false, serviceUntil = server) }.localReason("b", 6_000), with { copy(serviceUntil = server) }.localReason("c", 6_000),
            gate.localReason("c", 6_000), gate.localReason("b", 4_999), gate.copy(anchorReceivedElapsed = 9_000).localReason("b", 8_000),
            stopped.localReason("b", 5_000 + 10 * day), stopped.localReason("b", 6_000), gate.localReason("b", 6_000)))
    }

    @Test fun expiryStopSurvivesReboot() {
        val expired = stopped.copy(quietReason = "EXPIRED", stoppedServiceUntil = until)
        // An expiry stop still reports EXPIRED after reboot when stoppedServiceUntil equals
        // serviceUntil.
        assertEquals("EXPIRED" to "TIME_UNTRUSTED", expired.localReason("c", 0) to expired.copy(stoppedServiceUntil = server).localReason("c", 0))
    }

    @Test fun expiredLease() {
        // At lease end the reason is LEASE_EXPIRED, and only local actions stay allowed.
        assertEquals(listOf("ACTIVE", "LEASE_EXPIRED", false, true), listOf(gate.reason("b", 5_000 + day - 1), gate.reason("b", 5_000 + day),
            gate.allowed("b", 5_000 + day), gate.localActionsAllowed("b", 5_000 + day)))
    }

    @Test fun offlineRebootAllowsLocalViewingOnly() {
        // On an unknown boot only local viewing is allowed.
        assertEquals(listOf("OFFLINE_REBOOT", true, false, false),
            listOf(gate.protectionReason("c", 0), gate.localAllowed("c", 0), gate.localActionsAllowed("c", 0), gate.allowed("c", 0)))
    }

    @Test fun checkpointReachingExpiry() {
        val checkpoint = OfflineExpiryCheckpoint("c", 0, until - 1_000, false)
        val g = gate.copy(offlineExpiry = checkpoint)
        // From lower bound until − 1_000 at elapsed 0, elapsed 1_000 reaches serviceUntil and
        // blocks local viewing. A checkpoint from another boot is ignored.
        assertEquals(listOf("OFFLINE_REBOOT", "EXPIRED", false, "OFFLINE_REBOOT"), listOf(g.protectionReason("c", 999), g.protectionReason("c", 1_000),
            g.localAllowed("c", 1_000), gate.copy(offlineExpiry = checkpoint.copy(boot = "x")).protectionReason("c", 1_000)))
    }

    @Test fun rebootProtectionRefusals() {
        // Without a device id or server time the reboot is untrusted. A stopped gate needs resume.
        assertEquals(listOf("TIME_UNTRUSTED", "TIME_UNTRUSTED", "RESUME_REQUIRED"), listOf(with { copy(deviceId = "") }.protectionReason("c", 0),
            with { copy(serverMillis = 0) }.protectionReason("c", 0), stopped.protectionReason("c", 0)))
    }

    @Test fun advanceStops() {
        val e = gate.advance("b", 5_000 + 10 * day)
        // The stop records epoch 1, serviceUntil and resume revision 1.
        assertEquals(listOf(true, 1L, "EXPIRED", until, 1L), listOf(e.quiet, e.epoch, e.quietReason, e.stoppedServiceUntil, e.stoppedAtResumeRevision))
        assertEquals("RESUME_REQUIRED", with { copy(enabled = false) }.advance("b", 6_000).quietReason)
    }

    @Test fun advanceKeepsUncertainOrStoppedGates() {
        // An unknown boot, a lease expiry or an existing stop returns the same instance.
        assertSame(gate, gate.advance("c", 0))
        assertSame(gate, gate.advance("b", 5_000 + day))
        assertSame(stopped, stopped.advance("b", 5_000 + 10 * day))
    }

    private val next = entitlement.copy(issuedSequence = 2, serverMillis = server + 1_000)

    @Test fun acceptIgnoresStaleEntitlements() {
        // The same gate is returned for an empty entitlement, another family or device, and for a
        // sequence, server time or resume revision that is not newer.
        listOf(ServiceEntitlement(), next.copy(familyId = "g"), next.copy(deviceId = "e"), next.copy(issuedSequence = 1),
            next.copy(serverMillis = server - 1), next.copy(resumeRevision = 0)).forEach { assertSame(it.toString(), gate, gate.accept(it, "b", 6_000)) }
    }

    @Test fun disabledEntitlementStops() {
        val d = gate.accept(next.copy(enabled = false), "b", 6_000)
        // A disabled entitlement stops the gate at revision 1 and clears the checkpoint.
        assertEquals(listOf(true, "RESUME_REQUIRED", 1L, "RESUME_REQUIRED", null),
            listOf(d.quiet, d.quietReason, d.stoppedAtResumeRevision, d.localReason("b", 6_000), d.offlineExpiry))
    }

    @Test fun renewalAfterExpiryStaysStopped() {
        val elapsed = 5_000 + 10 * day + 1_000
        val expired = gate.advance("b", elapsed)
        val renewal = next.copy(serverMillis = until + 1_000, serviceUntil = server + 40 * day, leaseUntil = server + 11 * day)
        val gap = renewal.copy(continuityVersion = 1, coverageStartMillis = until + 500, activationMillis = until + 600)
        // Neither a later serviceUntil nor a continuity gap lifts an expiry stop at the same
        // resume revision.
        assertEquals(listOf("RESUME_REQUIRED", "RESUME_REQUIRED"), listOf(renewal, gap).map { expired.accept(it, "b", elapsed).localReason("b", elapsed) })
    }

    @Test fun uptimeCheckpoint() {
        val first = gate.recordUptime("b", 6_000, false)
        assertEquals(OfflineExpiryCheckpoint("b", 6_000, server + 1_000, false), first.offlineExpiry)
        assertSame(first, first.recordUptime("b", 15_999, false))
        val ahead = gate.copy(offlineExpiry = OfflineExpiryCheckpoint("b", 0, server + day, false))
        // Checkpoints move in steps of 10_000 elapsed: 15_999 keeps the same instance, while
        // 16_000 gives server + 11_000. A higher checkpoint keeps advancing with elapsed. Boot "c"
        // keeps boot "b"'s checkpoint.
        assertEquals(listOf(server + 11_000, server + day + 20_000, server + 1_000), listOf(first.recordUptime("b", 16_000, false),
            ahead.recordUptime("b", 20_000, false), first.recordUptime("c", 500, false)).map { it.offlineExpiry!!.lowerMillis })
    }

    @Test fun checkpointLowerBound() {
        val c = OfflineExpiryCheckpoint("b", 1_000, 50, true)
        // On the same boot the bound adds elapsed since the checkpoint, 50 + 500, but never goes
        // below 50. Another boot adds elapsed only when the checkpoint's boot was verified and the
        // last argument is true. The sum saturates at Long.MAX_VALUE.
        assertEquals(listOf(550L, 50L, 350L, 50L, 50L, Long.MAX_VALUE), listOf(c.lowerAt("b", 1_500, false), c.lowerAt("b", 500, false),
            c.lowerAt("c", 300, true), c.lowerAt("c", 300, false), c.copy(verifiedBoot = false).lowerAt("c", 300, true),
            c.copy(lowerMillis = Long.MAX_VALUE - 10).lowerAt("b", 2_000, false)))
    }

    @Test fun noticeKinds() {
        assertEquals(ServiceNotice("VERIFY", until, 0), gate.notice("c", 0))
        // With no entitlement the notice is NONE. Other kinds follow the reasons, and a quiet
        // NO_SEAT entitlement still shows NO_SEAT. An unavailable entitlement in another state is
        // UNAVAILABLE.
        assertEquals(listOf("NONE", "VERIFY", "EXPIRED", "OFFLINE_REBOOT", "NO_SEAT", "RESUME_REQUIRED", "NO_SEAT", "UNAVAILABLE"),
            listOf(ServiceExecutionGate().notice("b", 0), gate.notice("b", 5_000 + day), gate.notice("b", 5_000 + 10 * day),
                gate.notice("c", 0, localViewing = true), with { copy(state = "NO_SEAT") }.copy(quiet = true).notice("b", 6_000),
                stopped.notice("b", 6_000), with { copy(available = false, state = "NO_SEAT") }.notice("b", 6_000),
                with { copy(available = false, state = "SUSPENDED") }.notice("b", 6_000)).map { it.kind })
    }

    @Test fun trialNotice() {
        val trial = with { copy(state = "TRIAL", trialUntil = server + 2 * day, leaseUntil = until) }
        // With 2 days − 1 ms left the notice is TRIAL. At one day left it is TRIAL_ENDING_SOON,
        // and at the end it is NONE with 0 left.
        assertEquals(listOf(ServiceNotice("TRIAL", server + 2 * day, 2 * day - 1), ServiceNotice("TRIAL_ENDING_SOON", server + 2 * day, day),
            ServiceNotice("NONE", server + 2 * day, 0)), listOf(5_001, 5_000 + day, 5_000 + 2 * day).map { trial.notice("b", it) })
    }

}
