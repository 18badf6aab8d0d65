/*
 * Covers the legal documents from two sides. One test opens the privacy policy inside the
 * first-run flow, checks that only a safe link gets a button and that clicking it shows a dialog
 * instead of opening the link, and then withdraws the identifier and telemetry consents. The other
 * calls LegalDocuments.load directly, in order through a first fetch, revalidation of an unchanged
 * document, a new version, lost network and a cleared cache, so each step depends on the stored
 * copy the previous one left.
 */
package app.tvinfo.agent

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import familyservice.FamilyService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowAlertDialog

/** J18: the legal documents from the family service, their cache and bundled copy, and the consent withdrawals. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class LegalDocumentsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val service = FamilyService("target/stand-in/keystore.p12", "stand-in").start()

    @After fun stop() = service.stop()

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    @Test fun privacyPolicyShowsFetchedDocumentWithSafeLinksAndWithdrawsConsents() {
        // The privacy text holds one https link and one javascript: link, and only the https one
        // may become a button.
        service.publishLegal("en", "# Terms\n\nBe kind.",
            "# Privacy\n\nWe keep little. See [our site](https://tvinfo.example/privacy) or [this](javascript:alert(1)).")
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            click("开始连接")
            compose.waitForText("继续设置家长密码")
            compose.onNode(hasText("隐私政策") and hasClickAction()).performScrollTo().performClick()
            compose.waitForText("We keep little", substring = true)
            // A freshly fetched document shows no offline-cache notice.
            compose.onAllNodesWithText("当前显示离线缓存，联网后请检查更新。").assertCountEquals(0)
            // A safe link is shown, not opened; an unsafe one gets no button.
            compose.onAllNodesWithText("this ↗").assertCountEquals(0)
            click("our site ↗")
            // The click shows the URL in a dialog, and no activity is started.
            assertEquals("https://tvinfo.example/privacy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
            assertNull(shadowOf(appContext() as android.app.Application).nextStartedActivity)
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
            // Withdrawing the identifier consent stops the identifiers in the hardware report.
            click("撤回设备标识授权")
            compose.waitForText("已停止分享设备识别信息。")
            // After withdrawal the hardware report states NOT_AUTHORIZED and leaves out androidId.
            val hardware = DeviceHardware.collect(appContext())
            assertEquals("NOT_AUTHORIZED", hardware.getString("identifierStatus"))
            assertFalse(hardware.has("androidId"))
            click("撤回并请求删除")
            compose.waitForText("已停止采集；联网后处理关联数据删除。")
            // The second withdrawal sets ProductTelemetry's withdrawn flag.
            assertTrue(ProductTelemetry.get(appContext()).withdrawn)
        }
    }

    @Test fun notModifiedKeepsTheCacheWhichOutlivesTheNetworkThenTheBundledCopy() {
        service.publishLegal("en", "Terms v1", "Privacy v1")
        val legal = LegalDocuments(appContext())
        // The first load fetches v1 and leaves exactly one stored entry, which single() requires.
        assertEquals("Terms v1", legal.load("en").document.getString("termsBody"))
        // The stored copy is marked so that only a 304 (same ETag) can bring it back.
        val preferences = appContext().getSharedPreferences("legal-public", Context.MODE_PRIVATE)
        val key = preferences.all.keys.single()
        // Rewrites termsBody in the stored copy, so a later load that returns "kept" must have
        // come from the cache and not from the network.
        preferences.edit().putString(key, JSONObject(preferences.getString(key, null)!!).put("termsBody", "kept").toString()).commit()
        // The service still serves v1, so revalidation keeps the altered copy, and the result is
        // not marked offline.
        legal.load("en").let { assertFalse(it.offline); assertEquals("kept", it.document.getString("termsBody")) }
        service.publishLegal("en", "Terms v2", "Privacy v2", version = "2")
        // Version 2 replaces "kept" with the new text on the next load.
        assertEquals("Terms v2", legal.load("en").document.getString("termsBody"))
        service.stop()
        // With the service stopped, load returns the cached v2 and marks it offline.
        legal.load("en").let { assertTrue(it.offline); assertEquals("Terms v2", it.document.getString("termsBody")) }
        preferences.edit().clear().commit()
        // With the cache cleared as well, only the bundled copy remains, and it is flagged
        // bundled.
        legal.load("en").let { assertTrue(it.offline); assertTrue(it.document.getBoolean("bundled")) }
    }
}
