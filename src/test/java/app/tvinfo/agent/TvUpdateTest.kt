/*
 * Runs the update path end to end. A newer signed APK is published on the family service, the
 * agent service's periodic check finds it and posts a notification, and the notification's intent
 * opens the home, which asks for the PIN before downloading. Once the download reaches READY, a
 * second PIN confirms the install. The test then checks the installer intent and the cached
 * package bytes, and the shadowed archive check lets the APK's JAR signature be compared with the
 * installed app's signer.
 */
package app.tvinfo.agent

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** J19: the offer from the stand-in is notified, opened from the notification, downloaded after the PIN, verified and installed. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi", shadows = [TvUpdateRig.ArchiveSigners::class])
class TvUpdateTest : TvUpdateRig() {
    @Test fun notificationOpensTheOfferThenPinDownloadsVerifiesAndOpensTheInstaller() {
        // This has to run first, because it also makes the key that signs this APK the installed
        // app's signer, and the later verification compares against that signer.
        val apk = newerApk()
        setParentPin()
        // The returned release value names the cached file that is checked at the end.
        val release = service.publishRelease(2, "0.2", apk, minSdk = 26, notes = "修复若干问题")
        // AgentService starts the periodic check; the offer is notified (id 72).
        Robolectric.buildService(AgentService::class.java, Intent(appContext(), AgentService::class.java).setAction("START"))
            .create().startCommand(0, 1)
        // Polls while advancing the main looper, since the check's delayed steps run on that
        // clock.
        waitFor("the offer") { updates.ui.phase == "AVAILABLE" }
        val notification = shadowOf(appContext().getSystemService(NotificationManager::class.java)).getNotification(72)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertTrue(open.getBooleanExtra("tvinfo_update", false))
        // Opened from the notification, the home goes straight to the PIN for the download.
        ActivityScenario.launch<MainActivity>(open).use {
            typePinInDialog()
            waitFor("the package") { updates.ui.phase == "READY" }
            compose.waitForText("安装包已就绪，验证密码后打开系统安装界面。")
            compose.waitForText("修复若干问题")
            compose.onNode(hasText("验证密码并安装") and hasClickAction()).performClick()
            typePinInDialog()
            compose.waitForText("已打开系统安装界面。")
            val installer = shadowOf(appContext() as Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
            assertEquals("app.tvinfo.agent.updates", installer.data!!.authority)
            // Without the read grant, the system installer could not open the content URI of the
            // package.
            assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertTrue(File(appContext().cacheDir, "tv-updates/$release.apk").readBytes().contentEquals(apk))
        }
    }
}
