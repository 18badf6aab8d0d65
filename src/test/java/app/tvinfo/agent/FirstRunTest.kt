package app.tvinfo.agent

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class FirstRunTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    @Test fun launcherOpensTheWelcomeOnAFreshDevice() {
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            compose.onNodeWithText("开始连接").assertIsDisplayed()
            compose.onNodeWithText("打开系统设置").assertIsDisplayed()
        }
    }
}
