package app.tvinfo.agent

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.tvinfo.agent.LocalRig.overlayShows
import app.tvinfo.agent.LocalRig.overlayView
import app.tvinfo.agent.LocalRig.serverTimeIs
import app.tvinfo.agent.LocalRig.settle
import app.tvinfo.agent.LocalRig.watch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.util.ReflectionHelpers

/** J13's "返回观看" on a paired TV, J19's startup notice on the home, and J9's update button on the lock overlay. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi", shadows = [TvUpdateRig.ArchiveSigners::class])
class ReturnAndUpdateNoticeTest : TvUpdateRig() {
    // TVUpdates is a process singleton; each test starts from a fresh one, as a new process would.
    @Before fun freshUpdates() = ReflectionHelpers.setStaticField(TVUpdates::class.java, "instance", null)

    @Test fun returnToWatchingOnAPairedTvLocksManagementAndShowsTheHome() {
        setParentPin()
        pairThroughAgent(service)
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.waitForText("切换观看者")
            compose.onNode(hasText("家长管理") and hasClickAction()).performClick()
            compose.typePin(scenario)
            compose.waitForText("家长概览")
            // Paired, the overview's primary action returns to watching instead of connecting.
            compose.onAllNodesWithText("连接我的家庭").assertCountEquals(0)
            compose.onNode(hasText("返回观看") and hasClickAction()).performClick()
            compose.waitForText("切换观看者")
            var unlocked = true
            scenario.onActivity { unlocked = it.managementUnlocked }
            assertFalse(unlocked)
            compose.onAllNodesWithText("家长概览").assertCountEquals(0)
        }
    }

    @Test fun startupNoticeOnTheHomeOpensTheUpdateFlowToThePinAndDownload() {
        val apk = newerApk()
        setParentPin()
        service.publishRelease(2, "0.2", apk, minSdk = 26)
        // The check on resume finds the offer; the home shows the notice once, shortly after it opens.
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            val opened = android.os.SystemClock.elapsedRealtime()
            waitFor("the offer") { updates.ui.phase == "AVAILABLE" }
            var focus = false
            scenario.onActivity { focus = it.hasWindowFocus() }
            println("H18 focus=$focus elapsed=${android.os.SystemClock.elapsedRealtime() - opened}")
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("update.notice.download")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("update.notice.download").performClick()
            typePinInDialog()
            waitFor("the package") { updates.ui.phase == "READY" }
            compose.waitForText("安装包已就绪，验证密码后打开系统安装界面。")
        }
    }

    @Test fun lockOverlayUpdateButtonDownloadsAfterThePinAndTheLockStays() {
        val apk = newerApk()
        val control = LocalRig.paired()
        control.serverTimeIs("2026-12-16T20:00:00")
        control.viewerAvailability(true)
        control.cacheViewerPreferences(JSONObject().put("revision", 1).put("requireTvPin", true).put("cutoffEnabled", true)
            .put("startMinute", 19 * 60).put("cutoffMinute", 21 * 60).put("weekdays", JSONArray((1..7).toList())))
        control.applyRemote(1, 60, 0, 0, null, null, null)
        control.watch(60)
        assertTrue(overlayShows("今天的观看约定已结束"))
        // No offer: no update button on the lock.
        assertNull(overlayView("发现电视端新版本 0.2"))
        service.publishRelease(2, "0.2", apk, minSdk = 26)
        updates.check(true)
        waitFor("the offer") { updates.ui.phase == "AVAILABLE" }
        control.settle()
        LocalRig.press("发现电视端新版本 0.2")
        LocalRig.typePinOnOverlay()
        waitFor("the package") { updates.ui.phase == "READY" }
        control.settle()
        assertTrue(overlayShows("安装包已就绪。电视解锁后，在应用内继续安装。"))
        assertTrue(control.status().getBoolean("locked"))
    }
}
