package app.tvinfo.agent

import android.view.KeyEvent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The watching home of a set-up device (J1's end) and its way into the viewer panel and plans (J11, J12). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class WatchingHomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun homeShowsTimeZoneDefaultViewerAndPlanAndOpensTheViewerPanel() {
        setParentPin()
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.waitForText("切换观看者")
            // The TV's time zone (LocalControl's time settings) and the default viewer, not blanks.
            compose.onNodeWithText("Asia/Shanghai").assertIsDisplayed()
            compose.onAllNodes(hasText("儿童观看") and hasClickAction()).assertCountEquals(2)
            compose.onAllNodesWithText("原有设置").assertCountEquals(2)
            compose.onNode(hasText("切换观看者") and hasClickAction()).performClick()
            compose.waitForText("接下来谁看？")
            // The viewer panel's plans button opens the read-only plan screen; back returns to the panel.
            compose.onNode(hasText("观看方案") and hasClickAction()).performClick()
            compose.waitForText("请在家长手机上管理方案")
            scenario.press(KeyEvent.KEYCODE_BACK)
            compose.waitForText("接下来谁看？")
        }
    }
}
