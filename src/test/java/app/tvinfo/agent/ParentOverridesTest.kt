/*
 * Feeds `LocalControl` the JSON the family's sync carries for manual locks, viewing relief and
 * viewer mode, and checks how each one is applied and reported. Each entry point takes a revision.
 * Re-sending a revision changes nothing, while a newer revision replaces or releases the earlier
 * one. Every outcome is queued as a report until it is acknowledged. Time moves through `watch`
 * and `settle`, and the results are read from `status()`, the overlay texts and the pending report
 * lists.
 */
package app.tvinfo.agent

import app.tvinfo.agent.LocalRig.overlayShows
import app.tvinfo.agent.LocalRig.overlayView
import app.tvinfo.agent.LocalRig.serverTimeIs
import app.tvinfo.agent.LocalRig.settle
import app.tvinfo.agent.LocalRig.watch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * J10: the family's manual lock, viewing relief and viewer mode, handed to LocalControl's entry
 * points in the form the sync snapshot carries them (the stand-in's), applied by revision and
 * reported back. The TV has received no service entitlement.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class ParentOverridesTest {
    /**
     * Builds a lock payload whose id comes from its revision; only an active lock carries a
     * `deliverBy`.
     */
    private fun lock(revision: Long, active: Boolean, seconds: Int) = JSONObject().put("revision", revision)
        .put("lockId", "lock-$revision").put("active", active).put("durationSeconds", seconds)
        .also { if (active) it.put("deliverBy", "2026-12-16T12:30:00Z") }

    /**
     * Flattens each pending report to "STATE:revision", e.g. "APPLIED:1".
     */
    private fun LocalControl.manualStates() = pendingManualReports().map { it.getString("state") + ":" + it.getLong("revision") }

    @Test fun manualLockReliefAndViewerModeApplyByRevisionAndAreReported() {
        val control = LocalRig.paired()
        control.serverTimeIs("2026-12-16T20:00:00")

        control.applyManualLock(lock(1, true, 90))
        // The same revision sent again is ignored, so the lock keeps its 90 s: 31 + 59 watched
        // seconds end it, and only one "APPLIED:1" is reported.
        control.applyManualLock(lock(1, true, 3600))
        control.settle()
        var state = control.status()
        assertEquals("MANUAL_LOCK", state.getString("reason"))
        assertTrue(overlayShows("电视已被家长锁定"))
        assertNotNull(overlayView("密码解锁"))
        control.watch(31)
        // After 31 of the 90 seconds, 59 remain.
        assertTrue("the lock counts down to its deadline", overlayShows("剩余 59 秒，可在家长 App 或输入密码解除。"))
        assertEquals("MANUAL_END", control.status().getString("warningKind"))
        control.watch(59)
        assertFalse("the 90 s lock has run out", control.status().getBoolean("locked"))

        control.applyManualLock(lock(2, true, 3600))
        control.settle()
        assertTrue(control.status().getBoolean("locked"))
        // An inactive payload at a newer revision releases the lock and is reported as
        // "RELEASED:3".
        control.applyManualLock(lock(3, false, 0))
        control.settle()
        assertFalse(control.status().getBoolean("locked"))
        // On the lock overlay: "密码解锁" and the PIN release the manual lock. Today's unlock is
        // not offered: it needs the service's time, which a TV without an entitlement lacks.
        control.applyManualLock(lock(4, true, 3600))
        control.settle()
        LocalRig.press("密码解锁")
        LocalRig.typePinOnOverlay()
        LocalRig.waitFor("the PIN releases the lock") { !control.status().getBoolean("locked") }
        control.settle()
        assertFalse(overlayShows("电视已被家长锁定"))
        // Expiry is reported against the revision that expired, and a PIN release against the
        // revision it ended.
        assertEquals(listOf("APPLIED:1", "EXPIRED:1", "APPLIED:2", "RELEASED:3", "APPLIED:4", "PIN_RELEASED:4"), control.manualStates())
        // Acknowledging a report removes it from the pending list.
        control.pendingManualReports().forEach(control::acknowledgeManualReport)
        assertEquals(emptyList<String>(), control.manualStates())

        // After this plan, 60 watched seconds exhaust the daily budget.
        control.applyRemote(1, 60, 0, 0, null, null, null)
        control.watch(60)
        assertEquals("DAILY_BUDGET_EXHAUSTED", control.status().getString("reason"))
        // The relief lasts 90 s: after 31 s the warning shows with 59 s left, and 60 more seconds
        // run past it.
        control.applyViewingRelief(JSONObject().put("revision", 1).put("grantId", "grant-1").put("mode", "TEMPORARY")
            .put("durationSeconds", 90).put("applyBefore", "2026-12-16T12:10:00Z").put("expiresAt", "2026-12-16T12:30:00Z"))
        control.settle()
        state = control.status()
        assertFalse(state.toString(), state.getBoolean("locked"))
        assertEquals("TEMPORARY", state.getString("reliefMode"))
        control.watch(31)
        assertTrue(overlayShows("临时允许还剩"))
        control.watch(60)
        assertEquals("DAILY_BUDGET_EXHAUSTED", control.status().getString("reason"))
        // The family withdraws relief: reported, and the daily lock keeps its reason (so it lifts at midnight).
        control.applyViewingRelief(JSONObject().put("revision", 2).put("grantId", "grant-2").put("mode", "NONE")
            .put("durationSeconds", 0).put("applyBefore", "2026-12-16T12:10:00Z").put("expiresAt", "2026-12-16T12:30:00Z"))
        control.settle()
        assertEquals("DAILY_BUDGET_EXHAUSTED", control.status().getString("reason"))
        assertTrue(overlayShows("今天的观看约定已结束"))
        // The relief reports are its application, its running out and the restore after it is
        // withdrawn.
        assertEquals(listOf("APPLIED", "EXPIRED", "RESTORED"), control.pendingReliefReports().map { it.getString("state") })

        // The viewer command sits under `desired` with its own revision and a `PENDING` phase.
        control.applyViewerMode(JSONObject().put("revision", 1).put("desired", JSONObject().put("commandId", "viewer-1")
            .put("revision", 1).put("expectedEpoch", 0).put("category", "ADULT").put("durationSeconds", 900)
            .put("sessionId", "session-1").put("applyBefore", "2026-12-16T12:10:00Z").put("expiresAt", "2026-12-16T12:30:00Z")
            .put("phase", "PENDING")))
        control.settle()
        state = control.status()
        assertEquals("ADULT", state.getString("viewerCategory"))
        assertFalse("adult viewing is not held to the child's limit", state.getBoolean("locked"))
        // The newest viewer report echoes the command's id and revision.
        val report = control.pendingViewerReports().last()
        assertEquals("APPLIED", report.getString("status"))
        assertEquals("viewer-1", report.getString("commandId"))
        assertEquals(1, report.getLong("revision"))
    }
}
