/*
 * Opens management with the parent PIN, moves to its fourth section and acts on each panel in
 * order. Each action is checked by the confirmation text it shows, and the device-status dump is
 * checked as well. It then opens and leaves the legal panel and the PIN-change pad, switches to
 * English and locks management. The language switch comes last because every later label lookup
 * goes through TvLanguage.translate.
 */
package app.tvinfo.agent

import android.view.KeyEvent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** J14: management section 4, each panel acting. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Scrolls each target into view before clicking, so buttons further down the section can still
     * be reached.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test fun settingsPanelsAct() {
        setParentPin()
        // Overlay permission is granted here, which the device-status dump later reports as
        // "overlayPermission": true.
        ShadowSettings.setCanDrawOverlays(true)
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.unlockManagement(scenario)
            compose.onNodeWithTag("management.nav.4").performClick()
            compose.waitForText("设置与诊断")
            compose.onNodeWithText("电视名称").assertExists()
            compose.onNodeWithText("0.1").assertExists()
            compose.onNodeWithText("未命名").assertExists()
            // Admin security: 10 minutes for the admin (no entitlement received: local control is legacy).
            click("管理员临时允许 10 分钟")
            compose.waitForText("本机观看控制已更新。")
            // Diagnostics.
            click("高级诊断")
            click("重新检查系统语音")
            compose.waitForText("正在重新检查系统语音，请稍候刷新手机。")
            click("查看诊断记录")
            click("刷新设备状态")
            compose.waitForText("设备状态已刷新。权限不代表实机覆盖已经通过。")
            // Matched as a substring because the value sits inside a larger JSON dump.
            compose.waitForText("\"overlayPermission\": true", substring = true)
            click("普通提示 · 3 秒")
            compose.waitForText("LOCAL_SURFACE_ATTACHED", substring = true)
            // Runs the main looper for three seconds so the test prompt's delayed end fires.
            compose.passTime(3)
            compose.waitForText("测试提示已结束；尚未证明Home/HDMI可拦截。")
            click("声音与音频焦点")
            compose.waitForText("已申请焦点并触发测试音；不证明声音被听见、HDMI被压低或语音解码成功。")
            // Legal panel opens over management; back returns to it.
            click("用户协议")
            compose.waitForText("检查更新")
            scenario.press(KeyEvent.KEYCODE_BACK)
            compose.waitForText("设置与诊断")
            // Change PIN opens the PIN pad in change mode; back leaves it.
            click("修改电视管理密码")
            compose.waitForIdle()
            // Starts false so the assertion fails unless the activity reports change mode.
            var changing = false
            scenario.onActivity { changing = it.changePin }
            assertTrue(changing)
            scenario.press(KeyEvent.KEYCODE_BACK)
            compose.waitForIdle()
            compose.waitForText("设置与诊断")
            // Language: English re-renders the management screen.
            click("English")
            compose.waitForText("Settings & diagnostics")
            assertEquals("en", TvLanguage.option)
            // The label is passed through TvLanguage.translate because the screen now shows
            // English.
            click("锁定管理界面".let { TvLanguage.translate(it) })
            compose.waitForText(TvLanguage.translate("切换观看者"))
            // Starts true so the assertion only passes when the activity reports management as
            // locked.
            var unlocked = true
            scenario.onActivity { unlocked = it.managementUnlocked }
            assertFalse(unlocked)
        }
    }
}
