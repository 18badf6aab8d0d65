/*
 * Runs PIN recovery end to end under Robolectric against a FamilyService started locally. The test
 * sets a parent PIN, pairs, opens the management pad, taps the forgot-PIN label and captures the
 * intent MainActivity starts from it. It then relaunches MainActivity with that intent and waits
 * for the grant the service issues. It types the one-time code and a new PIN twice, then checks
 * that the new PIN verifies locally and that progress and completion reach the service. Finally it
 * waits for revision 2 to be reported, pushes an admin password change and checks that the TV
 * acknowledges and applies it.
 */
package app.tvinfo.agent

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import familyservice.FamilyService
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** J16: PIN recovery from the phone through "忘记密码", then an admin password change pushed by the family. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class PinRecoveryTest {
    /**
     * The empty rule launches no activity; each ActivityScenario below supplies one, so
     * waitForText and onNode search whichever scenario is open at the time.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The service is created per test instance and stopped in stop(). Its recorded lists, such as
     * pinResetCompletions and adminPasswordCompletions, therefore start empty for each test.
     */
    private val service = FamilyService("target/stand-in/keystore.p12", "stand-in").start()

    @After fun stop() { AgentRuntime.stop(); service.stop() }

    /**
     * Depth-first search of the classic view tree that returns the first TextView whose text
     * equals text exactly, or null. The PIN pad is reached through the window's views rather than
     * the compose tree.
     */
    private fun View.withText(text: String): View? = if ((this as? TextView)?.text?.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    /**
     * Polls for up to 20 s. Each time it reads the decor view on the activity's thread through
     * onActivity and carries the match out in the captured var.
     */
    private fun padShows(scenario: ActivityScenario<MainActivity>, text: String) = compose.waitUntil(20_000) {
        var v: View? = null; scenario.onActivity { v = it.window.decorView.withText(text) }; v != null
    }

    @Test fun forgotPinResetsFromThePhoneThenFamilyPushedPasswordReplacesIt() {
        setParentPin()
        pairThroughAgent(service)
        // "忘记密码" on the management PIN pad asks MainActivity for the recovery screen.
        var recoveryIntent: Intent? = null
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.waitForText("切换观看者")
            compose.onNode(hasText("家长管理") and hasClickAction()).performClick()
            padShows(scenario, "忘记密码")
            // withText returns the view itself, so the click lands on that view. The !! fails the
            // test if the label is gone between the wait and the click.
            scenario.onActivity { it.window.decorView.withText("忘记密码")!!.performClick() }
            // Robolectric queues activities started from the application, and nextStartedActivity
            // takes the one the click queued. If nothing was started it is null, and the !! below
            // fails.
            recoveryIntent = shadowOf(appContext() as android.app.Application).nextStartedActivity
        }
        // The boolean extra is what separates the recovery launch from the ordinary launcher
        // intent.
        assertTrue(recoveryIntent!!.getBooleanExtra("tvinfo_pin_recovery", false))
        ActivityScenario.launch<MainActivity>(recoveryIntent!!).use { scenario ->
            // No grant from the family yet: the screen says so.
            compose.waitForText("等待手机授权。请在家长手机验证邮箱后重试。")
            // The grant is issued only after the waiting message is shown. The first check
            // therefore finds none, and the retry button must be pressed to pick it up.
            val grant = service.issuePinReset()
            compose.onNode(hasText("重新检查恢复授权") and hasClickAction()).performClick()
            compose.waitForText("请输入手机显示的 8 位一次性恢复码。")
            compose.typePin(scenario, grant.code)
            padShows(scenario, "设置新的电视管理密码")
            compose.typePin(scenario, "473920")
            padShows(scenario, "再次输入密码确认")
            compose.typePin(scenario, "473920")
            compose.waitForText("电视管理密码已重设")
            // verify returns null for the right PIN and a message string otherwise, as
            // PinSecurityTest also asserts.
            assertNull(PinSecurity(appContext()).verify("473920"))
            // Progress and completion are reported to the family.
            waitForAgent("the completion") { service.pinResetCompletions.isNotEmpty() }
            assertEquals(grant.challengeId, service.pinResetCompletions.single().body.getString("challengeId"))
            assertTrue(service.pinResetProgress.any { it.body.getString("stage") == "READY" })
            // Within the 30-second permit the parent goes straight into management.
            compose.onNode(hasText("进入家长管理") and hasClickAction()).performClick()
            compose.waitForText("家长概览")
        }
        // The parent sets another PIN on the phone; the next sync applies it and acknowledges it.
        waitForAgent("the new revision reported") { service.pinRecoveryStates.any { it.body.getLong("passwordRevision") == 2L } }
        val change = service.pushAdminPasswordChange("815604")
        waitForAgent("the change acknowledged", 60) {
            // Each poll advances the main looper by 5 s so that work scheduled on it comes due
            // while the change is waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            service.adminPasswordCompletions.isNotEmpty()
        }
        assertEquals(change, service.adminPasswordCompletions.single().body.getString("id"))
        assertNull(PinSecurity(appContext()).verify("815604"))
    }
}
