/*
 * Three Compose UI journeys on a Chinese-locale TV configuration, each class inheriting
 * TvUpdateRig for service, updates, waitFor, newerApk and the ArchiveSigners shadow. The first
 * pairs and then uses the overview's return action to lock management. The other two publish a
 * release with version code 2 and name "0.2", force a check, wait for phase AVAILABLE, and then go
 * through the PIN to phase READY. One starts from the home's startup notice and the other from the
 * lock overlay's button.
 */
package app.tvinfo.agent

import android.app.AppOpsManager
import android.os.Process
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
import app.tvinfo.agent.LocalRig.settle
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.annotation.ConscryptMode

/** J13: "返回观看" on a paired TV locks management and shows the home. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi", shadows = [TvUpdateRig.ArchiveSigners::class])
class ReturnToWatchingTest : TvUpdateRig() {
    @Test fun j13ReturnToWatchingOnAPairedTvLocksManagementAndShowsTheHome() {
        setParentPin()
        // Pairing happens before launch, so the home opens in its paired form.
        pairThroughAgent(service)
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.unlockManagement(scenario)
            // Paired, the overview's primary action returns to watching instead of connecting.
            compose.onAllNodesWithText("连接我的家庭").assertCountEquals(0)
            compose.onNode(hasText("返回观看") and hasClickAction()).performClick()
            compose.waitForText("切换观看者")
            // Starts true so the assertion fails if the onActivity callback never ran.
            var unlocked = true
            scenario.onActivity { unlocked = it.managementUnlocked }
            assertFalse(unlocked)
            // The management overview title has gone, so the home replaced it.
            compose.onAllNodesWithText("家长概览").assertCountEquals(0)
        }
    }
}

/** J19: the startup notice on the home opens the update flow. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi", shadows = [TvUpdateRig.ArchiveSigners::class])
class UpdateStartupNoticeTest : TvUpdateRig() {
    @Test fun j19StartupNoticeOnTheHomeOpensTheUpdateFlowToThePinAndDownload() {
        val apk = newerApk()
        setParentPin()
        // Past first run: usage access and overlays granted, a video app in front (the home is not locked).
        shadowOf(appContext().getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), appContext().packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        LocalRig.inFront(LocalRig.VIDEO)
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            // Waits for the automatic check on resume to find nothing newer first, so the offer
            // below comes only from the forced check.
            waitFor("the check on resume") { updates.ui.phase == "CURRENT" }
            // A release found by a check within the home's first seconds gets the startup notice, once.
            service.publishRelease(2, "0.2", apk, minSdk = 26)
            updates.check(true)
            waitFor("the offer") { updates.ui.phase == "AVAILABLE" }
            // Polls up to 10 seconds for the notice's download button, found by its test tag.
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("update.notice.download")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("update.notice.download").performClick()
            // The download asks for the parent PIN in a dialog before it starts.
            typePinInDialog()
            waitFor("the package") { updates.ui.phase == "READY" }
            compose.waitForText("安装包已就绪，验证密码后打开系统安装界面。")
        }
    }
}

/** J9: the lock overlay's update button. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi", shadows = [TvUpdateRig.ArchiveSigners::class])
class LockUpdateButtonTest : TvUpdateRig() {
    @Test fun j9LockOverlayUpdateButtonDownloadsAfterThePinAndTheLockStays() {
        val apk = newerApk()
        // Puts the TV under the daily-limit lock; the returned control is used to settle the
        // overlay and read the lock status.
        val control = LocalRig.dailyLimitLock()
        assertTrue(overlayShows("今天的观看约定已结束"))
        // No offer: no update button on the lock.
        assertNull(overlayView("发现电视端新版本 0.2"))
        service.publishRelease(2, "0.2", apk, minSdk = 26)
        updates.check(true)
        waitFor("the offer") { updates.ui.phase == "AVAILABLE" }
        // Lets the overlay pick up the new offer before its button is pressed.
        control.settle()
        LocalRig.press("发现电视端新版本 0.2")
        LocalRig.typePinOnOverlay()
        waitFor("the package") { updates.ui.phase == "READY" }
        control.settle()
        assertTrue(overlayShows("安装包已就绪。电视解锁后，在应用内继续安装。"))
        // After the package is ready, the TV is still locked: the download did not lift the lock.
        assertTrue(control.status().getBoolean("locked"))
    }
}
