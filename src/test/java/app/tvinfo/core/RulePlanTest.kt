/*
 * Checks NamedRulePlan validation and viewer lookup, and RuleArrangement's switch to its restore
 * plan at expiry. It also checks early child windows, which apply only for a matching zone, plan
 * version and, when fromHome is set, home date. Slots are day of week from Monday = 1, start and
 * end minute of day, and a category; times come from at() in UTC.
 */
package app.tvinfo.core

import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulePlanTest {
    // January [day] 2026 plus [minute], UTC; the 5th is a Monday.
    private fun at(day: Int, minute: Int) =
        LocalDateTime.of(2026, 1, day, 0, 0).plusMinutes(minute.toLong()).toInstant(ZoneOffset.UTC).toEpochMilli()

    /**
     * The CHILD slot starts Sunday minute 1380 and ends at 60, so it wraps into Monday.
     */
    private val plan = NamedRulePlan("p", "Plan", 1, RuleSettings(3600, 0, 0, null, mapOf("6" to 7200)),
        listOf(ViewerSlot(1, 1080, 1200, "ADULT"), ViewerSlot(7, 1380, 60, "CHILD")), adultAuthorized = true)
    private fun viewer(category: String, day: Int, minute: Int) = RuleViewer(category, at(day, minute))

    @Test fun slotsMayNotOverlapAcrossWeekEnd() {
        // Monday 0–30 overlaps the wrapped Sunday slot, while 60–120 starts where that slot ends
        // and is allowed.
        assertFalse(plan.copy(slots = plan.slots + ViewerSlot(1, 0, 30, "SHARED")).valid())
        assertTrue(plan.copy(slots = plan.slots + ViewerSlot(1, 60, 120, "SHARED")).valid())
    }

    @Test fun invalidFieldsAreRefused() {
        val s = plan.settings
        fun slot(vararg slots: ViewerSlot) = plan.copy(slots = slots.toList())
        // The last case has 57 slots that do not overlap, so it is refused by their number alone.
        listOf(plan.copy(id = " "), plan.copy(name = ""), plan.copy(settings = s.copy(dailySeconds = 86_401)),
            plan.copy(settings = s.copy(weeklySeconds = 604_801)), plan.copy(settings = s.copy(continuousSeconds = 59)),
            plan.copy(settings = s.copy(dailyOverrides = mapOf("8" to 60))),
            plan.copy(settings = s.copy(dailyOverrides = mapOf("1" to 86_401))), plan.copy(settings = s.copy(plan = ViewingPlan(restSeconds = 10))),
            slot(ViewerSlot(1, 60, 60, "CHILD")), slot(ViewerSlot(1, 0, 60, "GUEST")), slot(ViewerSlot(0, 0, 60, "CHILD")),
            slot(ViewerSlot(1, 1440, 60, "CHILD")), slot(*Array(57) { ViewerSlot(it % 7 + 1, it * 20, it * 20 + 10, "CHILD") }),
        ).forEach { assertFalse(it.toString(), it.valid()) }
        // Exactly 60 continuous seconds is the lowest accepted value.
        assertTrue(plan.copy(settings = s.copy(continuousSeconds = 60)).valid())
    }

    @Test fun childWindowLinkValidity() {
        // The link is valid at 1201, but not at 1200 or 1441. It is also invalid when the only
        // ADULT slot is the one that wraps past midnight.
        assertTrue(plan.copy(childWindowLink = ChildWindowLink(1201)).valid())
        listOf(plan.copy(childWindowLink = ChildWindowLink(1200)), plan.copy(childWindowLink = ChildWindowLink(1441)),
            plan.copy(childWindowLink = ChildWindowLink(1201), slots = listOf(ViewerSlot(1, 1380, 60, "ADULT"))))
            .forEach { assertFalse(it.valid()) }
    }

    @Test fun viewerInsideSlot() {
        // Inside a slot the viewer is that category until the slot's end, including the wrapped
        // CHILD slot at Monday 00:30.
        assertEquals(viewer("ADULT", 5, 1200), plan.viewerAt(at(5, 1110), "UTC"))
        assertEquals(viewer("CHILD", 5, 60), plan.viewerAt(at(5, 30), "UTC"))
    }

    @Test fun viewerOutsideSlots() {
        // Outside slots the viewer is UNCONFIRMED until the next slot start or the next midnight,
        // whichever comes first.
        assertEquals(viewer("UNCONFIRMED", 5, 1080), plan.viewerAt(at(5, 600), "UTC"))
        assertEquals(viewer("UNCONFIRMED", 6, 0), plan.viewerAt(at(5, 1260), "UTC"))
    }

    @Test fun slotEnding1440() {
        // A slot ending at 1440 ends at the next day's minute 0.
        assertEquals(viewer("SHARED", 7, 0), plan.copy(slots = listOf(ViewerSlot(2, 1320, 1440, "SHARED"))).viewerAt(at(6, 1380), "UTC"))
    }

    @Test fun unauthorisedAdultMasked() {
        // Without adult authorisation the viewer is UNCONFIRMED, but the slot's end is kept.
        assertEquals(viewer("UNCONFIRMED", 5, 1200), plan.copy(adultAuthorized = false).viewerAt(at(5, 1110), "UTC"))
    }

    private val restore = plan.copy(id = "r", version = 2)
    private val early = EarlyChildWindow("e", "UTC", "p", 1, 0, "2026-01-05T10:00:00Z", "2026-01-05T10:00:20Z", "2026-01-05T10:30:00Z")
    private val arrangement = RuleArrangement(plan, restore, "2026-01-05T12:00:00Z", homeDate = "2026-01-05", earlyChild = early)

    @Test fun arrangementValidity() {
        assertTrue(arrangement.valid() && arrangement.copy(expiresAt = null).valid())
        // Refused are an expiry without an offset, a negative resume revision, an invalid plan on
        // either side, and an unknown zone.
        listOf(arrangement.copy(expiresAt = "2026-01-05T12:00:00"), arrangement.copy(resumeRevision = -1),
            arrangement.copy(restore = restore.copy(name = "")), arrangement.copy(active = plan.copy(id = "")),
            arrangement.copy(earlyChild = early.copy(zone = "Nowhere/City"))).forEach { assertFalse(it.valid()) }
    }

    @Test fun restoreFromExpiry() {
        // Minute 719 is still the active plan and 720 the restore plan. With no restore plan, or
        // no time, the active plan stays.
        assertEquals(listOf(plan, restore, plan, plan), listOf(arrangement.effective(at(5, 719)), arrangement.effective(at(5, 720)),
            arrangement.copy(restore = null).effective(at(5, 720)), arrangement.effective(null)))
    }

    @Test fun earlyAtMatchesWindowZoneAndPlan() {
        assertEquals(early, arrangement.earlyAt(at(5, 600), "UTC"))
        // The window is returned from its start up to its exclusive end. It is null for no time,
        // another device zone, another plan version, or an already expired arrangement.
        listOf(arrangement.earlyAt(at(5, 630), "UTC"), arrangement.earlyAt(at(5, 599), "UTC"), arrangement.earlyAt(null, "UTC"),
            arrangement.earlyAt(at(5, 600), "Asia/Shanghai"), arrangement.copy(active = plan.copy(version = 2)).earlyAt(at(5, 600), "UTC"),
            arrangement.copy(expiresAt = "2026-01-05T09:00:00Z").earlyAt(at(5, 600), "UTC")).forEach { assertNull(it) }
    }

    @Test fun homeOnlyEarlyWindow() {
        val home = arrangement.copy(earlyChild = early.copy(fromHome = true))
        assertEquals(home.earlyChild, home.earlyAt(at(5, 600), "UTC"))
        // A fromHome window applies only when homeDate is the window's date.
        assertNull(home.copy(homeDate = "2026-01-04").earlyAt(at(5, 600), "UTC"))
    }

    @Test fun earlyWindowValidity() {
        val late = early.copy(startsAt = "2026-01-05T23:30:00Z", applyBefore = "2026-01-05T23:30:10Z", endsAt = "2026-01-06T00:00:00Z")
        assertTrue(early.valid() && late.valid())
        // applyBefore must come after the start by at most 30 s and before the end. The window may
        // last at most 60 min and may end at midnight but not after it.
        listOf(early.copy(applyBefore = early.startsAt), early.copy(applyBefore = "2026-01-05T10:00:31Z"),
            early.copy(endsAt = "2026-01-05T10:00:10Z"), early.copy(endsAt = "2026-01-05T11:00:01Z"), early.copy(id = " "),
            early.copy(version = -1), late.copy(endsAt = "2026-01-06T00:00:01Z")).forEach { assertFalse(it.toString(), it.valid()) }
    }
}
