/*
 * Checks how ViewerSession applies parent viewer commands, books and fires scheduled ones, ends
 * adult sessions on its own, and starts adult sessions from a local PIN. The fixture session is at
 * epoch 3, has handled revision 5 and runs on boot "b", and every command carries revision 6. The
 * apply helper passes boot "b", elapsed 2_000 and trusted time `now`, with notBefore following
 * trusted unless a test sets it. Results are compared as whole ViewerResult values, so every field
 * of the resulting session is checked at once.
 */
package app.tvinfo.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewerSessionTest {
    private val now = 1_000_000L
    private val session = ViewerSession("d", epoch = 3, handledRevision = 5, bootId = "b", startedElapsed = 1_000, startedAt = 100_000)
    /**
     * This is the expected state after any revision-6 command is handled, whether it was applied
     * or refused.
     */
    private val handled = session.copy(handledRevision = 6)
    /**
     * An adult command for 900 s that must apply within 10 s and whose authorization ends 600 s
     * from now.
     */
    private val adultCommand = ViewerCommand("c", 6, 3, "ADULT", "s1", durationSeconds = 900,
        applyBefore = now + 10_000, expiresAt = now + 600_000, timezone = "UTC")
    /**
     * This one starts 60 s from now, must apply by 120 s from now and is authorized until now +
     * 2_000_000.
     */
    private val scheduled = adultCommand.copy(startsAt = now + 60_000, applyBefore = now + 120_000, expiresAt = now + 2_000_000)
    /**
     * Child commands default to applyBefore 0, which these tests accept, while an applyBefore
     * equal to `now` counts as expired.
     */
    private fun child(category: String = "CHILD", epoch: Long = 3, applyBefore: Long = 0, target: String = "") =
        ViewerCommand("c", 6, epoch, category, targetSessionId = target, applyBefore = applyBefore)

    private fun apply(command: ViewerCommand, to: ViewerSession = session, trusted: Long? = now, locked: Boolean = false,
        notBefore: Long? = trusted) = to.apply(command, "b", 2_000, trusted, locked, notBefore)

    @Test fun staleRevisionIsIgnored() {
        // Revision 5 is not above the handled revision 5, so the session comes back unchanged and
        // handledRevision stays 5.
        assertEquals(ViewerResult(session, false, "STALE_REVISION"), apply(child().copy(revision = 5)))
    }

    @Test fun rejectedCommandCountsAsHandled() {
        // An unknown category is refused but still raises handledRevision to 6.
        assertEquals(ViewerResult(handled, false, "INVALID_CATEGORY"), apply(child("BOSS")))
    }

    @Test fun rejectionOrder() {
        // Each case also fails a later check, and the earlier reason wins. A wrong epoch beats the
        // lock, the lock beats an expired applyBefore, and a missing trusted clock reports
        // AUTHORIZATION_EXPIRED for an immediate adult command. A scheduled command with no
        // notBefore gives CLOCK_UNTRUSTED ahead of its bad 1-second duration. A duration of 899
        // and an empty sessionId both give INVALID_DURATION.
        assertEquals(listOf("MODE_CHANGED", "MODE_CHANGED", "MANUAL_LOCK", "AUTHORIZATION_EXPIRED", "AUTHORIZATION_EXPIRED",
            "AUTHORIZATION_EXPIRED", "CLOCK_UNTRUSTED", "INVALID_DURATION", "INVALID_DURATION"),
            listOf(apply(child(epoch = 2)), apply(adultCommand.copy(expectedEpoch = 2), locked = true),
                apply(adultCommand.copy(applyBefore = now), locked = true), apply(child(applyBefore = now)),
                apply(adultCommand, trusted = null), apply(adultCommand.copy(expiresAt = now)),
                apply(scheduled.copy(durationSeconds = 1), notBefore = null), apply(adultCommand.copy(durationSeconds = 899)),
                apply(adultCommand.copy(sessionId = ""))).map { it.reason })
    }

    @Test fun underOneSecondRefused() {
        // With 999 ms of authorization left, below one second, the command is refused as expired.
        assertEquals(ViewerResult(handled, false, "AUTHORIZATION_EXPIRED"), apply(adultCommand.copy(expiresAt = now + 999)))
    }

    @Test fun nonAdultCommandHandsOff() {
        // A non-adult command applies exactly as finish with source PARENT_APP and reason HANDOFF,
        // plus the command's id.
        assertEquals(ViewerResult(handled.finish("SHARED", "PARENT_APP", "b", 2_000, now, "HANDOFF").copy(commandId = "c"), true),
            apply(child("SHARED")))
    }

    @Test fun commandForCurrentSessionIgnoresEpoch() {
        val current = session.copy(sessionId = "x")
        // A non-adult command aimed at the current session "x" applies despite epoch 2. An adult
        // command with the same target still fails on the epoch.
        assertTrue(apply(child("UNCONFIRMED", 2, target = "x"), current).applied)
        assertEquals("MODE_CHANGED", apply(adultCommand.copy(expectedEpoch = 2, targetSessionId = "x"), current).reason)
    }

    @Test fun adultCommandStartsSession() {
        // The epoch goes from 3 to 4. The deadline comes from expiresAt, not the 900 s duration:
        // 2_000 + (now + 600_000 − now) = 602_000.
        assertEquals(ViewerResult(handled.copy(epoch = 4, category = "ADULT", source = "PARENT_APP", sessionId = "s1", commandId = "c",
            startedElapsed = 2_000, startedAt = now, deadlineElapsed = 602_000, expiresAt = now + 600_000, lastObservedAt = now,
            timezone = "UTC"), true), apply(adultCommand))
    }

    @Test fun futureStartBooked() {
        // The booking records the command, boot "b", `now`, elapsed 2_000 and clock version 1. The
        // result reports not applied, no reason, and its last flag true.
        assertEquals(ViewerResult(handled.copy(appointment = ViewerAppointment(scheduled, "b", now, 2_000, 1)), false, "", true), apply(scheduled))
    }

    @Test fun appointmentRefusals() {
        // A start 604_800_001 ms ahead is refused.
        val far = scheduled.copy(startsAt = now + 604_800_001, applyBefore = now + 604_900_000, expiresAt = now + 605_000_000)
        assertEquals("SCHEDULE_UNAVAILABLE", apply(far).reason)
        // Booking while an adult session from the immediate command is active is also refused.
        assertEquals("SCHEDULE_UNAVAILABLE", apply(scheduled.copy(revision = 7, expectedEpoch = 4), apply(adultCommand).session).reason)
    }

    private val booked = apply(scheduled).session

    @Test fun appointmentActivatesAtStart() {
        // Before startsAt nothing changes, and the very same instance comes back.
        assertSame(booked, booked.advance("b", 32_000, now + 30_000, true, false))
        val a = booked.advance("b", 62_000, now + 60_000, true, false)
        // At startsAt the session starts with expiresAt = now + 60_000 + 900 s = now + 960_000.
        // That is well inside the command's own expiresAt, and the appointment is cleared.
        assertEquals(listOf("ADULT", "s1", 4L, 6L, now + 60_000, now + 960_000, "", null),
            listOf(a.category, a.sessionId, a.epoch, a.handledRevision, a.startedAt, a.expiresAt, a.appointmentFailure, a.appointment))
    }

    @Test fun appointmentFailureOrder() {
        fun fail(to: ViewerSession = booked, boot: String = "b", elapsed: Long = 62_000, trusted: Long? = now + 60_000,
            interactive: Boolean = true, locked: Boolean = false) =
            to.advance(boot, elapsed, trusted, interactive, locked).also { assertNull(it.appointment) }.appointmentFailure
        val moved = booked.copy(epoch = 9)
        // The earliest failure wins. A changed boot beats the lock, clock version 0 beats the
        // lock, the lock beats the epoch, and the epoch beats the elapsed clock. Elapsed 1_000,
        // behind the booking's 2_000, gives CLOCK_UNTRUSTED before the missed window. At
        // applyBefore the window is missed even on an inactive TV. Only inside the window does an
        // inactive TV give TV_NOT_ACTIVE.
        assertEquals(listOf("DEVICE_RESTARTED", "CLOCK_UNTRUSTED", "MANUAL_LOCK", "MODE_CHANGED", "CLOCK_UNTRUSTED", "SCHEDULE_MISSED",
            "TV_NOT_ACTIVE"), listOf(fail(boot = "c", locked = true),
            fail(booked.copy(appointment = booked.appointment!!.copy(startClockVersion = 0)), locked = true), fail(moved, locked = true),
            fail(moved, elapsed = 1_000), fail(elapsed = 1_000, trusted = now + 200_000), fail(trusted = now + 120_000, interactive = false),
            fail(interactive = false)))
    }

    private val adult = apply(adultCommand).session

    @Test fun adultSessionEnds() {
        fun end(to: ViewerSession = adult, boot: String = "b", elapsed: Long = 100_000, trusted: Long? = null, locked: Boolean = false) =
            to.advance(boot, elapsed, trusted, true, locked).let { it.category + "/" + it.endReason }
        val idle = adult.copy(standbySince = 10_000)
        // The lock outranks a reboot, and a reboot outranks a deadline already passed (700_000 >
        // 602_000). Reaching deadlineElapsed or expiresAt exactly ends the session. Standby since
        // 10_000 ends it at 310_000, which is 300 s later, but not one millisecond sooner.
        assertEquals(listOf("UNCONFIRMED/MANUAL_LOCK", "UNCONFIRMED/DEVICE_RESTARTED", "UNCONFIRMED/EXPIRED", "UNCONFIRMED/EXPIRED",
            "UNCONFIRMED/STANDBY", "ADULT/"), listOf(end(locked = true, boot = "c"), end(boot = "c", elapsed = 700_000),
            end(elapsed = 602_000), end(trusted = now + 600_000), end(idle, elapsed = 310_000), end(idle, elapsed = 309_999)))
    }

    @Test fun expiredSessionClosedAtExpiry() {
        // When the trusted time is already past expiry, the session that follows starts at
        // expiresAt (now + 600_000), not at the observed now + 700_000.
        assertEquals(now + 600_000, adult.advance("b", 100_000, now + 700_000, true, false).startedAt)
    }

    @Test(expected = IllegalArgumentException::class)
    fun finishRefusesAdult() { session.finish("ADULT", "DEFAULT", "b", 0, 0, "X") }

    @Test fun pinStartBounds() {
        fun start(seconds: Int = 3600, id: String = "s", notAfter: Long = now + 10_000_000, pin: Boolean = true, locked: Boolean = false) =
            runCatching { session.startWithPin(id, "b", 2_000, now, seconds, notAfter, pin, locked) }.exceptionOrNull()
        // Refused cases: below 900 or above 86_400 seconds, an empty id, a notAfter less than one
        // second ahead, an unverified PIN, and a manual lock. Both bounds, 900 and 86_400, are
        // accepted.
        listOf(start(899), start(86_401), start(id = ""), start(notAfter = now), start(notAfter = now + 999), start(pin = false),
            start(locked = true)).forEach { assertTrue(it.toString(), it is IllegalArgumentException) }
        assertEquals(null to null, start(900) to start(86_400))
    }

    @Test fun pinStartIsCutAtNotAfter() {
        // 3600 s were asked for, but notAfter cuts the session to 1_000_000 ms, so the deadline is
        // 2_000 + 1_000_000.
        assertEquals(session.copy(epoch = 4, category = "ADULT", source = "LOCAL_PIN", sessionId = "s", startedElapsed = 2_000, startedAt = now,
            deadlineElapsed = 1_002_000, expiresAt = now + 1_000_000, lastObservedAt = now, timezone = "UTC"),
            session.startWithPin("s", "b", 2_000, now, 3600, now + 1_000_000, true, false, "UTC"))
    }

}
