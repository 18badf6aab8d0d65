package app.tvinfo.agent

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J13: parent management after the PIN, its sections by D-pad, back, and the end of the admin session. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class ManagementTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun unlocked(scenario: ActivityScenario<MainActivity>): Boolean {
        var value = false
        scenario.onActivity { value = it.managementUnlocked }
        return value
    }

    @Test fun pinOpensManagementSectionsNavigateAndBackOrSessionEndLocksIt() {
        setParentPin()
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.unlockManagement(scenario)
            compose.onNodeWithText("今日使用时间").assertExists()
            compose.onNodeWithText("孩子约定").assertExists()
            compose.onAllNodesWithText("查看完整方案").assertCountEquals(1)
            // No entitlement yet: the local time is not vouched for, so "今天解锁" is not offered.
            compose.onAllNodesWithText("今天解锁").assertCountEquals(0)
            // D-pad on the section rail: down to "家庭连接" and select it.
            compose.onNodeWithTag("management.nav.0").performSemanticsAction(SemanticsActions.RequestFocus)
            scenario.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
            compose.waitForText("把手机与电视连接起来")
            scenario.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
            // Section 2 is the plan screen in place of the shell (nothing synced yet); back returns to the overview.
            compose.waitForText("请在家长手机上管理方案")
            scenario.press(KeyEvent.KEYCODE_BACK)
            compose.waitForText("家长概览")
            // Back on the overview locks management and returns to the home.
            scenario.press(KeyEvent.KEYCODE_BACK)
            compose.waitForText("切换观看者")
            assertFalse(unlocked(scenario))
            // Unlocked again, management stays while the admin session lasts and locks when it ends.
            compose.unlockManagement(scenario)
            compose.passTime(60)
            assertTrue(unlocked(scenario))
            compose.passTime(250)
            compose.waitForText("切换观看者")
            assertFalse(unlocked(scenario))
        }
    }
}
