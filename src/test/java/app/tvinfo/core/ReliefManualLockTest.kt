/*
 * Checks ViewingRelief and ManualLockState, whose apply and advance return new or identical
 * states. Each state runs down on the elapsed clock of the boot that applied it, and a trusted
 * wall-clock reading can shorten or end it on any boot. manualLockDeliveryAllowed decides whether
 * a lock command still meets its delivery deadline.
 */
package app.tvinfo.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ReliefManualLockTest {
    private fun relief(mode: String = "TEMPORARY", seconds: Int = 60, applyBefore: Long = 5_000, notAfter: Long = 30_000,
        trusted: Long? = 1_000, rev: Long = 1, scope: String = "d", from: ViewingRelief = ViewingRelief()) =
        from.apply("g", rev, scope, mode, seconds, applyBefore, notAfter, "b", 100, trusted)
    private fun throwsIllegalArgument(vararg calls: () -> Any) = calls.forEach { assertTrue(runCatching(it).exceptionOrNull() is IllegalArgumentException) }

    @Test fun temporaryReliefCappedByNotAfter() {
        // Sixty seconds would end at trusted 61_000, but notAfter caps it at 30_000. That leaves
        // 29_000 ms, ending at elapsed 100 + 29_000. Ten seconds ends at trusted 11_000 and
        // elapsed 10_100.
        assertEquals(ViewingRelief("g", 1, "d", "TEMPORARY", "APPLIED", "b", 29_100, 30_000), relief())
        assertEquals(ViewingRelief("g", 1, "d", "TEMPORARY", "APPLIED", "b", 10_100, 11_000), relief(seconds = 10))
    }

    @Test fun todayReliefRunsUntilNotAfter() {
        assertEquals(ViewingRelief("g", 1, "d", "TODAY", "APPLIED", "b", 29_100, 30_000), relief("TODAY", 0))
    }

    @Test fun reliefRestoredOrRejected() {
        // NONE restores even without trusted time. TEMPORARY is rejected without trusted time, at
        // trusted time equal to applyBefore, and at notAfter even when applyBefore is later.
        assertEquals(ViewingRelief("g", 1, "d", phase = "RESTORED"), relief("NONE", 0, trusted = null))
        listOf(relief(trusted = null), relief(trusted = 5_000), relief(trusted = 30_000, applyBefore = 40_000))
            .forEach { assertEquals(ViewingRelief("g", 1, "d", "TEMPORARY", "REJECTED"), it) }
    }

    @Test fun reliefRevisionOrder() {
        val current = relief(rev = 5)
        // An equal revision returns the same instance and a higher one replaces it. A lower
        // revision for another scope is still accepted.
        assertSame(current, relief(rev = 5, from = current))
        assertEquals("TODAY" to 2L, relief("TODAY", 0, rev = 6, from = current).mode to relief(rev = 2, scope = "e", from = current).revision)
    }

    @Test fun malformedReliefThrows() {
        // Revision 0, an unknown mode, 0 or more than 86_400 seconds, and TODAY with seconds all
        // throw.
        throwsIllegalArgument({ relief(rev = 0) }, { relief("FOREVER") }, { relief(seconds = 0) }, { relief(seconds = 86_401) }, { relief("TODAY", 5) })
    }

    private val applied = ViewingRelief("g", 1, "d", "TEMPORARY", "APPLIED", "b", 10_100, 11_000)

    @Test fun reliefRemaining() {
        // Whole seconds left, taking the smaller of the two clocks. At elapsed 8_600 the 1_500 ms
        // left round up to 2. Another boot uses trusted time alone, or 0 without it.
        assertEquals(listOf(10L, 5L, 2L, 5L, 0L, 0L), listOf(applied.remaining("b", 100, null), applied.remaining("b", 100, 6_000),
            applied.remaining("b", 8_600, 0), applied.remaining("c", 0, 6_000), applied.remaining("c", 0, null),
            applied.copy(phase = "REJECTED").remaining("b", 100, null)))
    }

    @Test fun reliefExpiry() {
        // Relief expires at its elapsed end on its boot or at its trusted end. Otherwise the same
        // instance comes back.
        assertEquals("EXPIRED" to "EXPIRED", applied.advance("b", 10_100, null).phase to applied.advance("c", 0, 11_000).phase)
        assertSame(applied, applied.advance("c", 0, null))
        assertSame(applied, applied.advance("b", 10_000, null))
    }

    /**
     * Sixty seconds, applied on boot "b" at elapsed 1_000 with trusted time 5_000 and scope "d".
     */
    private val lock = ManualLockState().apply("l", 1, true, 60, "b", 1_000, 5_000, "d")

    @Test fun enablingSetsDeadlines() {
        // The trusted deadline is 5_000 + 60_000. Without trusted time there is none.
        assertEquals(ManualLockState("l", 1, true, 60_000, "b", 1_000, 65_000, "APPLIED", "d"), lock)
        assertNull(ManualLockState().apply("l", 1, true, 60, "b", 1_000, null, "d").trustedDeadline)
    }

    @Test fun releaseNeedsNoDuration() {
        // Release clears the remaining time and trusted deadline and keeps scope "d" when none is
        // passed.
        assertEquals(ManualLockState("l", 2, false, 0, "b", 2_000, null, "RELEASED", "d"), lock.apply("l", 2, false, 0, "b", 2_000, 9_000))
    }

    @Test fun lockRevisionOrder() {
        // An equal revision in the same scope is ignored, but another scope accepts it.
        assertSame(lock, lock.apply("m", 1, false, 0, "b", 2_000, null))
        assertEquals("e", lock.apply("m", 1, false, 0, "b", 2_000, null, "e").deviceScope)
    }

    @Test fun lockCommandBounds() {
        // Revision 0, and enabling with 0 or more than 86_400 seconds, throw.
        throwsIllegalArgument({ lock.apply("m", 0, false, 0, "b", 0, null, "e") }, { lock.apply("m", 2, true, 0, "b", 0, null) },
            { lock.apply("m", 2, true, 86_401, "b", 0, null) })
    }

    @Test fun lockCountsElapsedOnItsBoot() {
        // On its boot, 10_000 ms elapsed leave 50_000. An elapsed value that went backwards
        // changes nothing. A new boot only resets the baseline.
        assertEquals(listOf(50_000L, 11_000L, "b"), lock.advance("b", 11_000, null).let { listOf(it.remainingMs, it.lastElapsed, it.bootId) })
        assertEquals(listOf(60_000L, 1_000L, "b"), lock.advance("b", 500, null).let { listOf(it.remainingMs, it.lastElapsed, it.bootId) })
        assertEquals(listOf(60_000L, 500L, "c"), lock.advance("c", 500, null).let { listOf(it.remainingMs, it.lastElapsed, it.bootId) })
    }

    @Test fun trustedDeadlineShortens() {
        // The trusted deadline limits the remaining time: 65_000 − 35_000 = 30_000. With trusted
        // 6_000 the deadline leaves 59_000, so the elapsed 50_000 is kept.
        assertEquals(30_000L to 50_000L, lock.advance("b", 1_000, 35_000).remainingMs to lock.advance("b", 11_000, 6_000).remainingMs)
    }

    @Test fun lockExpiresAtZero() {
        val done = lock.advance("b", 61_000, null)
        assertEquals(listOf(false, 0L, "EXPIRED"), listOf(done.active, done.remainingMs, done.phase))
        assertSame(done, done.advance("b", 70_000, null))
    }

    @Test fun pinRelease() {
        // PIN release needs a true check. An idle state is returned unchanged.
        throwsIllegalArgument({ lock.releaseWithPin(false) })
        assertEquals(lock.copy(active = false, remainingMs = 0, phase = "PIN_RELEASED"), lock.releaseWithPin(true))
        val idle = ManualLockState()
        assertSame(idle, idle.releaseWithPin(true))
    }

    @Test fun lockDeliveryDeadline() {
        val by = "1970-01-01T00:00:10Z"
        // Disabling is always allowed, and so is a command with no deadline. An unparsable
        // deadline, or a deadline without trusted time, is refused. Otherwise delivery is allowed
        // only before 10_000 epoch ms.
        assertEquals(listOf(true, true, false, false, true, false), listOf(manualLockDeliveryAllowed(false, "garbage", null),
            manualLockDeliveryAllowed(true, null, null), manualLockDeliveryAllowed(true, "garbage", 0), manualLockDeliveryAllowed(true, by, null),
            manualLockDeliveryAllowed(true, by, 9_999), manualLockDeliveryAllowed(true, by, 10_000)))
    }
}
