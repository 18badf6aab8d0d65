package app.tvinfo.agent

import android.app.Activity
import android.app.Application
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** J19's error paths: a cancelled download, a package changed on disk, an offer withdrawn before download. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi", shadows = [TvUpdateRig.ArchiveSigners::class])
class TvUpdateErrorsTest : TvUpdateRig() {
    @Test fun cancelKeepsTheOfferTamperedPackageAndWithdrawnOfferGiveTheirCodes() {
        val release = service.publishRelease(2, "0.2", newerApk(), minSdk = 26)
        updates.check(force = true)
        waitFor("the offer") { updates.ui.phase == "AVAILABLE" }
        val apk = File(appContext().cacheDir, "tv-updates/$release.apk")
        // Cancelled at once: the offer stays and no package is kept.
        assertTrue(updates.download(TVUpdateAuthorization.afterVerifiedPin(updates.ui.candidate!!)))
        updates.cancel()
        assertEquals("AVAILABLE", updates.ui.phase)
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        assertEquals("AVAILABLE", updates.ui.phase)
        assertFalse(apk.exists())
        // Downloaded, then changed on disk: the install re-verifies it and refuses.
        assertTrue(updates.download(TVUpdateAuthorization.afterVerifiedPin(updates.ui.candidate!!)))
        waitFor("the package") { updates.ui.phase == "READY" }
        apk.writeBytes(apk.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(updates.install(activity, TVUpdateAuthorization.afterVerifiedPin(updates.ui.candidate!!)) { true })
        waitFor("the refusal") { updates.ui.phase == "FAILED" }
        assertEquals("APK_HASH_MISMATCH", updates.ui.error)
        assertNull(shadowOf(appContext() as Application).nextStartedActivity)
        // The family withdraws the release; a new download is refused and the offer goes away.
        service.withdrawRelease(release)
        assertTrue(updates.download(TVUpdateAuthorization.afterVerifiedPin(updates.ui.candidate!!)))
        waitFor("the withdrawal") { updates.ui.phase == "FAILED" && updates.ui.error == "UPDATE_WITHDRAWN" }
        assertNull(updates.ui.candidate)
    }
}
