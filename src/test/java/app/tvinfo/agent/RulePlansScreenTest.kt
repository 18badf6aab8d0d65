package app.tvinfo.agent

import android.view.KeyEvent
import android.view.WindowManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.tvinfo.core.AppDailyBudget
import app.tvinfo.core.NamedRulePlan
import app.tvinfo.core.RuleArrangement
import app.tvinfo.core.RuleSettings
import app.tvinfo.core.ViewerSlot
import app.tvinfo.core.ViewingPlan
import app.tvinfo.core.ViewingWindow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J12: the read-only viewing plan screen from the home plan card, with the plan the family synced. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class RulePlansScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun ActivityScenario<MainActivity>.secure(): Boolean {
        var secure = false
        onActivity { secure = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        return secure
    }

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** The rules as NativeAgent applies a synced policy. */
    private fun applyPlan(revision: Long, name: String) {
        val plan = ViewingPlan(
            windows = listOf(ViewingWindow("evening", listOf(1, 2, 3, 4, 5), 18 * 60, 20 * 60, 3_600)),
            appBudgets = listOf(AppDailyBudget(appContext().packageName, 1_800)),
        )
        val settings = RuleSettings(3_600, 7 * 3_600, 0, plan)
        LocalControl.get(appContext()).applyRemote(revision, 3_600, 7 * 3_600, 0, plan,
            RuleArrangement(NamedRulePlan("plan-1", name, revision, settings, listOf(
                ViewerSlot(6, 19 * 60, 21 * 60, "SHARED"), ViewerSlot(7, 20 * 60, 22 * 60, "ADULT")))), null)
    }

    @Test fun planCardShowsTheSyncedPlanSectionsAndReloads() {
        setParentPin()
        keepPairing()
        applyPlan(1, "晚间方案")
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.waitForText("切换观看者")
            val homeSecure = scenario.secure()
            // The home's plan card names the plan in force.
            compose.onNode(hasText("晚间方案") and hasClickAction() and !hasText("儿童观看")).performClick()
            compose.waitForText("自动观看安排")
            // The child's plan is kept out of screenshots while it shows, and back puts the flag back.
            assertEquals(listOf(false, true), listOf(homeSecure, scenario.secure()))
            // The week strip and one day's detail: Saturday's shared evening.
            compose.onNodeWithTag("rules.day.5").performClick()
            compose.waitForText("19:00–21:00")
            compose.onNodeWithTag("rules.day.detail").assertExists()
            click("孩子约定")
            compose.waitForText("每日上限")
            compose.waitForText("1 小时")
            click("孩子可看时段")
            compose.waitForText("18:00–20:00")
            click("应用限额")
            compose.waitForText("TV Info")
            compose.waitForText("30 分钟")
            click("大人临时观看")
            compose.waitForText("切换时输入电视管理密码")
            compose.waitForText("只读方案 · 电视时区 北京（UTC+08:00）")
            // A newer plan from the family shows within the 2-second reload.
            applyPlan(2, "周末方案")
            compose.passTime(3)
            compose.waitForText("周末方案")
            scenario.press(KeyEvent.KEYCODE_BACK)
            compose.waitForText("切换观看者")
            assertEquals(false, scenario.secure())
            // Management's child-rules card opens the plan screen (section 2) on its child-rules part.
            click("家长管理")
            compose.typePin(scenario)
            compose.waitForText("家长概览")
            click("查看完整约定")
            compose.waitForText("每日上限")
            compose.onNode(hasText("孩子约定") and hasClickAction()).assertIsSelected()
            scenario.press(KeyEvent.KEYCODE_BACK)
            compose.waitForText("家长概览")
        }
    }
}
