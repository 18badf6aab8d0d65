package app.tvinfo.agent

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import familyservice.FamilyService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** J4 from the connection-setup screen of first run: make, renew, replace, join and confirm a code. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
class PairingFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val service = FamilyService("target/stand-in/keystore.p12", "stand-in").start()

    @After fun stop() { AgentRuntime.stop(); service.stop() }

    /**
     * Restricting the match to clickable nodes keeps a label that also appears as plain text from
     * being picked.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Walks the classic View tree recursively and collects the text of each `TextView`, because
     * the PIN pad's prompt is searched for there and not in the Compose semantics tree.
     */
    private fun View.texts(): List<String> = listOfNotNull((this as? TextView)?.text?.toString()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).texts() } } ?: emptyList())
    /**
     * This polls the activity's window for up to 20 s and reads it on the activity through
     * `onActivity`.
     */
    private fun ActivityScenario<MainActivity>.padShows(text: String) = compose.waitUntil(20_000) {
        var shown = false
        onActivity { shown = text in it.window.decorView.texts() }
        shown
    }

    /** Waits for a code other than [old] and for the screen to show it grouped in fours. */
    private fun nextCode(old: String): String {
        // With `old` set to "", any 8-character code satisfies the first wait.
        waitForAgent("a new code") { AgentRuntime.ui.pairingCode.length == 8 && AgentRuntime.ui.pairingCode != old }
        val code = AgentRuntime.ui.pairingCode
        // The screen splits the code into groups of four with two spaces between them, e.g.
        // "12345678" is shown as "1234  5678".
        compose.waitForText(code.chunked(4).joinToString("  "))
        return code
    }

    @Test fun codeIsMadeRenewedReplacedWhenExpiredThenJoinedAndConfirmed() {
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            click("开始连接")
            compose.waitForText("继续设置家长密码")
            click("继续设置家长密码")
            // The PIN is typed twice: once to set it, and once more after the pad asks for
            // confirmation.
            compose.typePin(scenario)
            scenario.padShows("再次输入密码确认")
            compose.typePin(scenario)
            compose.waitForText("把手机与电视连接起来")

            click("生成配对码")
            // Robolectric only records `startService`, so the test takes the recorded intent and
            // builds and starts the service itself.
            val start = shadowOf(appContext() as Application).nextStartedService
            assertEquals("START", start.action)
            Robolectric.buildService(AgentService::class.java, start).create().startCommand(0, 1)
            val first = nextCode("")
            assertEquals(listOf(first), service.pairingCodes())

            compose.waitForText("重新生成配对码")
            click("重新生成配对码")
            val renewed = nextCode(first)
            assertTrue(renewed in service.pairingCodes())

            // The agent replaces an expired code on its own, with no click.
            service.expirePairingCode(renewed)
            val replacement = nextCode(renewed)

            val familyId = service.joinPairing(replacement, "Lin family")
            compose.waitForText("Lin family")
            click("确认连接此家庭")
            compose.waitForText("家庭已连接")
            compose.waitForText("Lin family")
            val credentials = NativeState(appContext()).read().getJSONObject("credentials")
            assertEquals(familyId, credentials.getString("familyId"))
            assertEquals(service.currentDevice(), credentials.getString("deviceId"))
            assertTrue(credentials.getString("refreshToken").isNotEmpty())
            // There are three pairing requests: the first code, the renewal and the replacement.
            assertEquals(3, service.pairingRequests.size)
        }
    }
}
