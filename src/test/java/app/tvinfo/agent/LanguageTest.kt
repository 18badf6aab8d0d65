/*
 * Switches the UI language while the activity runs and checks the English texts and the fallback
 * for a text without a translation.
 */
package app.tvinfo.agent

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class LanguageTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun choosingEnglishShowsTheAppInEnglishAndAKeyWithoutEntryShowsItself() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_MAIN).setClass(context, MainActivity::class.java)).use {
            compose.onNodeWithText("开始连接").assertIsDisplayed()
            // The same nodes then read in English without a relaunch.
            TvLanguage.select(context, "en")
            compose.onNodeWithText("Start connecting").assertIsDisplayed()
            compose.onNodeWithText("Open system settings").assertIsDisplayed()
            // A text with no entry comes back as itself, with {0} replaced by the argument, 7
            // here.
            assertEquals("没有译文的文字 7", tvText("没有译文的文字 {0}", 7))
        }
    }
}
