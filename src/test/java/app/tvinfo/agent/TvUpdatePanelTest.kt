/*
 * Drives the settings panel's manual update check against a family service that accepts
 * connections but never replies. The test first waits for the check on resume to report no
 * release. It then swaps the service for a silent listener on port 443, clicks the check button
 * and advances the test clock to see the slow-check hint and then the timeout message.
 */
package app.tvinfo.agent

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import familyservice.FamilyService
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** J19's update panel in settings: "检查更新" against a service that stops answering shows the slow-check hint after 2 s, then times out. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class TvUpdatePanelTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val service = FamilyService("target/stand-in/keystore.p12", "stand-in").start()
    private var silent: ServerSocket? = null
    /**
     * Accepted sockets are kept open so the app's request hangs instead of failing. The accept
     * thread writes this list while teardown reads it, which is why a copy-on-write list is used.
     */
    private val held = CopyOnWriteArrayList<Socket>()

    /**
     * Teardown closes the service, the silent listener and every accepted socket, whichever of
     * them the test got to.
     */
    @After fun stop() { service.stop(); silent?.close(); held.forEach { it.close() } }

    @Test fun manualCheckShowsTheSlowHintThenTimesOut() {
        setParentPin()
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.unlockManagement(scenario)
            compose.onNodeWithTag("management.nav.4").performClick()
            compose.waitForText("设置与诊断")
            // The check on resume found no release.
            compose.waitForText("已是最新版本。")
            // Now the family service accepts connections and never answers.
            service.stop()
            // The service has to be stopped first so the port is free. The accept loop ends when
            // close makes accept throw, and runCatching swallows that.
            silent = ServerSocket(443, 50, InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"))).also { socket ->
                thread(isDaemon = true) { runCatching { while (true) held += socket.accept() } }
            }
            compose.onNode(hasText("检查更新") and hasClickAction()).performClick()
            compose.waitForText("正在检查更新…")
            compose.passTime(2)
            compose.waitForText("网络较慢，仍在检查更新…")
            // Together with the earlier 2 s, the timeout message has to appear within 10 s of the
            // click.
            compose.passTime(8)
            compose.waitForText("检查更新超时，请稍后重试。")
        }
    }
}
