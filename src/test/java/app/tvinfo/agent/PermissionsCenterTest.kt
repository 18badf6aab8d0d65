/*
 * Tests the permissions center of first run and of management section three in Compose. Permission
 * states are granted through Robolectric shadows and system settings. `states()` reads the status
 * beside each of the six rows in semantics order. After the activity comes back to `RESUMED` the
 * states are read again. The test also checks the settings page that the button opens, the
 * settings-flow deadline this sets on `OverlayAccess`, and the screenshot resources for each
 * language. `followTheSystemLanguageAgain` resets the language after each test.
 */
package app.tvinfo.agent

import android.app.AppOpsManager
import android.app.NotificationManager
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** J17: the permissions center of the first run: states, screenshots per language, settings pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class PermissionsCenterTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * These are the six row labels; each carries a status label beside it.
     */
    private val rows = listOf("显示在其他应用上层 · 必需", "使用情况访问 · 必需", "通知使用权（播放器控制） · 建议",
        "通知 · 建议", "安装未知应用 · 可选", "后台运行 · 建议")

    /** The six states in display (semantics tree) order, each the status beside its row ("已开启" or "未开启"). */
    private fun states(): List<String> {
        // Every row must exist as a clickable node; the statuses are then matched by text alone,
        // so their order is the order of the semantics tree.
        rows.forEach { compose.onNode(hasText(it) and hasClickAction()).assertExists() }
        return compose.onAllNodes(hasText("已开启") or hasText("未开启")).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
    }

    @Test fun firstRunCenterShowsEachStateReadsThemAgainOnReturnAndOpensTheSettingsPage() {
        val context = appContext()
        ShadowSettings.setCanDrawOverlays(true)
        // Usage access is granted through app ops for this uid and package, so that row reads
        // "已开启" alongside the overlay row.
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.waitForText("开始连接")
            compose.onNode(hasText("开始连接") and hasClickAction()).performClick()
            compose.waitForText("授权与帮助")
            // Only overlay, usage access and notifications start on; the notification listener,
            // installs and background running start off.
            assertEquals(listOf("已开启", "已开启", "未开启", "已开启", "未开启", "未开启"), states())

            // Granted in the system settings meanwhile: the states are read again on return.
            Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners",
                "${context.packageName}/${MediaAccessService::class.java.name}")
            shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
            // Dropping to `CREATED` and resuming again stands for returning from the system
            // settings; that return is when the states are read again.
            scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            // Each row flips: notifications turn off and the other three turn on.
            assertEquals(listOf("已开启", "已开启", "已开启", "未开启", "已开启", "已开启"), states())

            // The chosen item shows its steps and screenshot; its button opens its settings page.
            compose.onNode(hasText("通知 · 建议") and hasClickAction()).performClick()
            val steps = "设置 → 应用 → 本应用 → 通知 → 开启"
            // The screenshot is found by a content description equal to the steps text.
            compose.onNode(hasContentDescription(steps)).performScrollTo().assertIsDisplayed()
            compose.onNode(hasText("前往开启") and hasClickAction()).performScrollTo().performClick()
            scenario.onActivity {
                val opened = shadowOf(it).nextStartedActivity
                assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
                assertEquals(context.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
            }
            // Opened through MainActivity.openPermissionSettings: overlays treat the next minutes as settings navigation.
            val settingsFlowUntil = OverlayAccess::class.java.getDeclaredField("settingsFlowUntil").apply { isAccessible = true }
            assertTrue(settingsFlowUntil.getLong(OverlayAccess) > SystemClock.elapsedRealtime())

            // Another language: its texts and its own screenshots.
            TvLanguage.select(context, "en")
            compose.waitForText("Permissions & help")
            compose.onNode(hasContentDescription("Settings → Apps → this app → Notifications → On")).performScrollTo().assertIsDisplayed()
            // Each language except "system" must have screenshots whose resource names end in "_"
            // plus the lowercased key with '-' replaced by '_', e.g. "pt-BR" needs "_pt_br".
            TvLanguage.options.keys.filter { it != "system" }.forEach { language ->
                val suffix = "_" + language.lowercase().replace('-', '_')
                permissionScreenshots(language).values.forEach {
                    assertTrue(context.resources.getResourceEntryName(it).endsWith(suffix))
                }
            }
        }
    }

    /**
     * The same center opens from management after the PIN, with all six states present.
     */
    @Test fun managementSectionThreeShowsTheSameCenter() {
        setParentPin()
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.waitForText("家长管理")
            compose.onNode(hasText("家长管理") and hasClickAction()).performClick()
            compose.typePin(scenario)
            compose.waitForText("授权与帮助")
            compose.onNode(hasText("授权与帮助") and hasClickAction()).performClick()
            compose.waitForText("前往开启")
            assertEquals(6, states().size)
        }
    }

    /**
     * Runs after both tests, including the one that switched the TV to English.
     */
    @After fun followTheSystemLanguageAgain() = TvLanguage.select(appContext(), "system")
}
