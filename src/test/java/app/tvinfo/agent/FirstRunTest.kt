/*
 * Walks a fresh device's first run through MainActivity: the welcome screen and its
 * system-settings shortcut, the permissions step, the parent PIN (a weak one refused, then an
 * entry and its confirmation) and the connection setup. A second launch then checks the home
 * screen. Compose finders drive the clicks, while the PIN pad's messages are read from the
 * window's plain View tree.
 */
package app.tvinfo.agent

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class FirstRunTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Collects this view's text and, depth first, the text of every descendant; unlike LocalRig's
     * texts it does not skip invisible views.
     */
    private fun View.texts(): List<String> = listOfNotNull((this as? TextView)?.text?.toString()) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).texts() } } ?: emptyList())

    /**
     * Polls for up to 20 s, reading the texts on the main thread through onActivity and carrying
     * the result out through the captured var.
     */
    private fun ActivityScenario<MainActivity>.padShows(text: String) = compose.waitUntil(20_000) {
        var shown = false
        onActivity { shown = text in it.window.decorView.texts() }
        shown
    }

    /**
     * Requiring a click action limits the match to clickable nodes that show the text, and
     * performClick fails unless exactly one matches.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    @Test fun freshDeviceGoesFromWelcomeThroughPermissionsAndPinToConnectionSetupThenHome() {
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.onNodeWithText("开始连接").assertIsDisplayed()
            compose.onNodeWithText("打开系统设置").assertIsDisplayed()
            click("打开系统设置")
            // Robolectric records the started intent instead of launching it, so the shortcut is
            // checked by the intent's action.
            scenario.onActivity { assertEquals(Settings.ACTION_SETTINGS, shadowOf(it).nextStartedActivity.action) }
            // J1 goes on: the permissions center, the parent PIN twice (a weak one refused), connection setup.
            click("开始连接")
            compose.waitForText("继续设置家长密码")
            click("继续设置家长密码")
            // 111111 is all one digit, so the pad must refuse it with the weak-PIN message.
            compose.typePin(scenario, "111111")
            scenario.padShows("请避免连续或全部相同的数字")
            // An accepted first entry leads to the confirmation prompt, and the second entry
            // completes setup and opens connection setup.
            compose.typePin(scenario)
            scenario.padShows("再次输入密码确认")
            compose.typePin(scenario)
            compose.waitForText("把手机与电视连接起来")
            compose.onNode(hasText("生成配对码") and hasClickAction()).assertIsDisplayed()
            assertEquals("ARGON2ID", PinSecurity(appContext()).algorithm())
        }
        // Once a PIN exists, the launcher opens the watching home.
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            // A PIN is now stored, so the same launcher intent opens the home screen instead of
            // the welcome flow.
            compose.waitForText("切换观看者")
        }
    }
}
