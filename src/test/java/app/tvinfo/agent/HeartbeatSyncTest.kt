/*
 * Drives the running agent against a local FamilyService. After the PIN and pairing, entitlement
 * is refused (NO_SEAT). A sync then applies the time zone, the features, a control policy and a
 * reminder, which is rejected with a receipt. New connection settings then change the heartbeat
 * interval, and the test checks beat timing, including the retry after a failed beat, before the
 * management screens show the refusal and the settings. advanceClock moves agent time, and
 * noHeartbeatFor waits in real time, so together they show that no beat comes early.
 */
package app.tvinfo.agent

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import familyservice.FamilyService
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** J5 heartbeat and connection settings, J6 device sync and the service notice, through the running agent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
class HeartbeatSyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = appContext()
    private val service = FamilyService("target/stand-in/keystore.p12", "stand-in").start()

    /**
     * Both the agent runtime and this test's service are stopped after each test.
     */
    @After fun stop() { AgentRuntime.stop(); service.stop() }

    /**
     * Sleeps 4.5 s of real time, then fails if any heartbeat arrived meanwhile.
     */
    private fun noHeartbeatFor(count: Int) { Thread.sleep(4500); assertEquals(count, service.heartbeats.size) }

    @Test fun syncAppliesTheFamilysStateAndHeartbeatsFollowTheConnectionSettings() {
        setParentPin()
        pairThroughAgent(service)
        // The first contact must yield the NO_SEAT refusal and exactly one heartbeat.
        waitForAgent("the refusal and a heartbeat") {
            ServiceAuthority.get(context).status().getString("state") == "NO_SEAT" && service.heartbeats.size == 1
        }
        assertFalse(ServiceAuthority.get(context).allowed())

        // J6: the next sync brings time zone, features, rules, the TV's name and a reminder, which
        // the refusal rejects with a receipt stamped by the server's clock.
        service.setTimeZone("Asia/Tokyo")
        service.setFeature("ruleEditing", false)
        val revision = service.setControlPolicy(3600, 0)
        val reminder = service.queueReminder("TEXT", "Dinner")
        // 31 s of agent time lets the next sync run.
        advanceClock(31)
        // Waits for two effects of the same sync: the reminder REJECTED at the service and the
        // policy revision applied locally.
        waitForAgent("the sync") { service.commandStage(reminder) == "REJECTED" && LocalControl.get(context).status().optLong("appliedRevision") == revision }
        val receipt = service.receipts.last { it.body.getString("commandId") == reminder }.body
        assertTrue(receipt.toString(), "SERVICE_INACTIVE" in receipt.toString())
        // The receipt's observedAt must lie within 120 s of now in either direction.
        assertTrue(Math.abs(Instant.parse(receipt.getString("observedAt")).toEpochMilli() - System.currentTimeMillis()) < 120_000)
        assertEquals("Asia/Tokyo", LocalControl.get(context).deviceTimezone())
        assertFalse(NativeState(context, "control").read().getBoolean("viewerAllowed"))
        assertEquals(NativeState(context).read().getString("lastTVName"), AgentRuntime.ui.television)
        // The service has received no app catalog while service is refused.
        assertTrue(service.appCatalogs.isEmpty())

        // J5: settings revision 2 (60 s beat, offline after 3 min) arrive; beats follow them.
        service.setConnectionSettings(60, 180)
        // 60 s on, the sync brings settings revision 2, and the second heartbeat arrives.
        advanceClock(60)
        waitForAgent("the new settings") { service.heartbeats.size == 2 && AgentRuntime.ui.heartbeatSeconds == 60 }
        assertEquals(2L, NativeState(context).read().getJSONObject("connectionSettings").getLong("revision"))
        assertEquals(180, AgentRuntime.ui.offlineAfterSeconds)
        // At 59 s after that beat the count is still 2, and the 60th second brings the third beat.
        advanceClock(59); noHeartbeatFor(2)
        advanceClock(1); waitForAgent("the 60 s heartbeat") { service.heartbeats.size == 3 }
        // A failed heartbeat is retried 15 s later.
        service.stop()
        // With the service down, the next beat fails and the UI marks the server unreachable.
        advanceClock(60); waitForAgent("the failure") { AgentRuntime.ui.serverReachable == false }
        service.start()
        // 14 s after the failure bring no beat and the 15th brings the retry, so the retry follows
        // 15 s after the failure instead of waiting the 60 s interval.
        advanceClock(14); noHeartbeatFor(3)
        advanceClock(1); waitForAgent("the retry") { service.heartbeats.size == 4 }

        // The watching home shows the refusal; management shows the connection and heartbeat panels.
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.waitForText("这台电视尚未启用服务，请在手机选择服务电视。")
            compose.unlockManagement(scenario)
            compose.onNodeWithTag("management.nav.1").performClick()
            compose.waitForText("当前家庭：Lin family")
            compose.onNodeWithTag("management.nav.4").performClick()
            compose.onNode(hasText("高级诊断") and hasClickAction()).performScrollTo().performClick()
            compose.waitForText("1 分钟")
            compose.waitForText("超过 3 分钟 无心跳")
        }
    }
}
