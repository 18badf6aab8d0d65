package app.tvinfo.agent

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.tvinfo.agent.LocalRig.serverTimeIs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * J11: a family's adult appointment shown on the viewer panel and cancelled there, and the hand-off
 * that an appointment or an adult session puts behind a confirmation step. The viewer modes come in
 * through LocalControl.applyViewerMode as the sync hands them over; the TV has no entitlement.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class ViewerAppointmentTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val control get() = LocalControl.get(appContext())

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** An ADULT viewer mode from the family against the TV's current epoch; startsAt makes it an appointment. */
    private fun adult(revision: Long, startsAt: String?, applyBefore: String, expiresAt: String) = control.applyViewerMode(
        JSONObject().put("revision", revision).put("desired", JSONObject().put("commandId", "viewer-$revision")
            .put("revision", revision).put("expectedEpoch", control.viewerInfo().getLong("epoch")).put("category", "ADULT")
            .put("durationSeconds", 3600).put("sessionId", "session-$revision").put("timezone", LocalRig.ZONE)
            .put("applyBefore", applyBefore).put("expiresAt", expiresAt).put("phase", "PENDING")
            .also { if (startsAt != null) it.put("startsAt", startsAt) }))

    private fun reports() = control.pendingViewerReports().map { it.getString("status") + ":" + it.optString("reason") + ":" + it.optString("commandId") + ":" + it.getJSONObject("applied").optString("category") }

    @Test fun appointmentIsShownAndCancelledAndHandoffWaitsForConfirmation() {
        setParentPin()
        keepPairing()
        control.serverTimeIs("2026-12-16T20:00:00")
        adult(1, "2026-12-16T13:00:00Z", "2026-12-16T13:10:00Z", "2026-12-16T14:00:00Z")
        assertEquals("2026-12-16T13:00:00Z", control.viewerInfo().getJSONObject("appointment").getString("startsAt"))
        assertEquals(listOf("SCHEDULED::viewer-1:UNCONFIRMED"), reports())
        ActivityScenario.launch<MainActivity>(launcherIntent(viewer = true)).use {
            // The appointment, in the TV's zone, with its cancel action.
            compose.waitForText("待开始的大人预约")
            compose.waitForText("12/16 21:00 – 12/16 22:00")
            click("取消预约")
            compose.waitForText("预约已取消。")
            assertFalse(control.viewerInfo().has("appointment"))
            assertEquals("REJECTED:USER_CANCELLED:viewer-1:UNCONFIRMED", reports()[1])

            // A new appointment: switching to shared viewing now asks first, and "取消" changes nothing.
            adult(2, "2026-12-16T13:00:00Z", "2026-12-16T13:10:00Z", "2026-12-16T14:00:00Z")
            compose.passTime(2)
            compose.waitForText("待开始的大人预约")
            click("一起看")
            compose.waitForText("已有的大人预约也会取消。")
            click("取消")
            compose.waitForText("接下来谁看？")
            assertTrue(control.viewerInfo().has("appointment"))
            click("一起看")
            compose.waitForText("确认切换为一起观看")
            click("确认切换为一起观看")
            compose.waitForText("已切换为一起观看")
            val info = control.viewerInfo()
            assertEquals("SHARED", info.getString("category"))
            assertFalse("the hand-off cancels the appointment", info.has("appointment"))
            assertEquals(listOf("SCHEDULED::viewer-2:CHILD", "APPLIED:::SHARED", "REJECTED:MODE_CHANGED:viewer-2:SHARED"), reports().takeLast(3))

            // An adult session from the family: ending it is confirmed too.
            click("更换观看者")
            adult(3, null, "2026-12-16T12:10:00Z", "2026-12-16T12:30:00Z")
            compose.passTime(2)
            assertEquals("ADULT", control.viewerInfo().getString("category"))
            compose.waitForText("结束大人观看")
            click("结束大人观看")
            compose.waitForText("结束本次大人观看？")
            click("确认结束大人观看")
            compose.waitForText("大人观看已结束")
            // Ended to "unconfirmed", reported, then the TV's default viewer resumes (core ViewerDefaults).
            assertEquals(listOf("APPLIED::viewer-3:ADULT", "APPLIED:::UNCONFIRMED", "APPLIED:::CHILD"), reports().takeLast(3))
            assertEquals("CHILD", control.viewerInfo().getString("category"))
        }
    }
}
