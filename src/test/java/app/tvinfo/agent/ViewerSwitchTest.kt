package app.tvinfo.agent

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J11: the viewer switch as the tvinfo_viewer extra opens it, on a paired device with no entitlement yet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class ViewerSwitchTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    @Test fun viewerExtraSwitchesToSharedAndAdultAsksDurationAndPin() {
        setParentPin()
        keepPairing()
        ActivityScenario.launch<MainActivity>(launcherIntent(viewer = true)).use { scenario ->
            compose.waitForText("接下来谁看？")
            click("一起看")
            compose.waitForText("已切换为一起观看")
            assertEquals("SHARED", LocalControl.get(appContext()).viewerInfo().optString("category"))
            click("更换观看者")
            compose.waitForText("接下来谁看？")
            // Adult viewing: a preset, then a custom length (15 min to 24 h), then the parent PIN.
            click("大人观看")
            compose.waitForText("自定义时长")
            click("1 小时")
            compose.waitForText("本次观看 1 小时")
            click("自定义时长")
            compose.waitForText("自定义观看时长")
            click("增加1小时")
            compose.waitForText("本次观看 2 小时")
            click("使用此时长")
            compose.waitForText("验证家长密码并开始")
            click("验证家长密码并开始")
            compose.typePin(scenario)
            // The family has not turned viewer switching on for this TV: the refusal is shown, nothing starts.
            compose.waitForText("此功能暂不可用，请在手机检查设置。")
            assertEquals("SHARED", LocalControl.get(appContext()).viewerInfo().optString("category"))
        }
    }
}
