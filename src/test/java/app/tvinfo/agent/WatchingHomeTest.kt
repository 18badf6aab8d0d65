package app.tvinfo.agent

import android.view.KeyEvent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertLeftPositionInRootIsEqualTo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.unit.dp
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

/** The watching home of a set-up device (J1's end) in its page frame, and its way into the viewer panel and plans (J11, J12). */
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
            // The page frame: its header names the app, and the content starts at the side margin.
            compose.onNodeWithText("看一会 / 家庭共享").assertLeftPositionInRootIsEqualTo(48.dp)
            compose.onNodeWithText("Asia/Shanghai").assertLeftPositionInRootIsEqualTo(48.dp)
            // Up from the frame's 家长管理 goes to the connection card.
            compose.onNodeWithTag("home.manage").performSemanticsAction(SemanticsActions.RequestFocus)
            scenario.press(KeyEvent.KEYCODE_DPAD_UP)
            compose.onNode(hasText("尚未配对") and isFocused()).assertExists()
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
