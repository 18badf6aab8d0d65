/*
 * Checks ServerClock, which turns one sync reply and the device's elapsed counter into a lower
 * bound and an estimate of server time. It also checks CalendarRebase, which moves stored day keys
 * and Monday-based week keys when the local date changes.
 */
package app.tvinfo.core

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClockCalendarTest {
    private fun ServerClock.at(elapsed: Long) = notBeforeNow(elapsed) to now(elapsed)

    @Test fun syncBounds() {
        val clock = ServerClock()
        assertTrue(clock.sync(5_000, 100, 300))
        // After sync(5_000, 100, 300) the pair is 5_000 and 6_200 at elapsed 300, and 1_000 ms
        // later both values have moved by exactly 1_000.
        assertEquals(listOf(5_000L to 6_200L, 6_000L to 7_200L), listOf(clock.at(300), clock.at(1_300)))
    }

    @Test fun readingsLastFifteenMinutes() {
        val clock = ServerClock()
        assertEquals(null to null, clock.at(0))
        clock.sync(5_000, 100, 300)
        // Readings hold through response elapsed 300 plus 900_000. They are null one millisecond
        // later, and null at any elapsed before the response.
        assertEquals(listOf(905_000L to 906_200L, null to null, null to null), listOf(clock.at(900_300), clock.at(900_301), clock.at(299)))
    }

    @Test fun slowSyncRefusedAndClears() {
        val clock = ServerClock()
        assertTrue(clock.sync(5_000, 0, 10_000))
        // A round trip of 10_001 is refused and wipes the sync accepted before it; a response
        // elapsed earlier than the request elapsed is refused the same way.
        assertFalse(clock.sync(9_000, 0, 10_001))
        assertEquals(null to null, clock.at(10_001))
        clock.sync(5_000, 0, 0)
        assertFalse(clock.sync(5_000, 500, 400))
        assertEquals(null to null, clock.at(500))
    }

    private val monday = LocalDate.parse("2026-01-05")
    private val sunday = LocalDate.parse("2026-01-11")

    @Test fun rebaseMovesDaysAndWeeks() {
        // Day keys shift by the date difference and week keys by the difference of week starts.
        // Sunday to the next Monday moves day +1 and week +7, and Monday to Sunday keeps the week
        // key.
        assertEquals(BudgetLedger("2026-01-12", "2026-01-12", daily = 5),
            CalendarRebase(sunday, sunday.plusDays(1)).budget(BudgetLedger("2026-01-11", "2026-01-05", daily = 5)))
        assertEquals(BudgetLedger("2026-01-11", "2026-01-05"), CalendarRebase(monday, sunday).budget(BudgetLedger("2026-01-05", "2026-01-05")))
        assertEquals(ControlLatch(true, periodDay = "2026-01-09", periodWeek = "2026-01-05"),
            CalendarRebase(sunday, monday).latch(ControlLatch(true, periodDay = "2026-01-15", periodWeek = "2026-01-05")))
    }

    @Test fun rebaseSkipsEmptyOrZero() {
        // An empty ledger stays empty. An unparsable key comes back unchanged when both dates
        // match, but throws once a shift is needed.
        assertEquals(BudgetLedger(), CalendarRebase(monday, sunday.plusDays(1)).budget(BudgetLedger()))
        assertEquals("garbage", CalendarRebase(monday, monday).day("garbage"))
        assertTrue(runCatching { CalendarRebase(monday, sunday).day("garbage") }.isFailure)
    }
}
