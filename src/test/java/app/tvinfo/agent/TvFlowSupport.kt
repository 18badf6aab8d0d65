package app.tvinfo.agent

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the UI tests share: the parent PIN, the launch intent, keys as the remote sends them. */
internal const val TEST_PIN = "258036"

internal fun appContext(): Context = ApplicationProvider.getApplicationContext()

/** Past first run: the parent PIN set through the app's own PinSecurity (Argon2id, a few seconds). */
internal fun setParentPin() = PinSecurity(appContext()).setup(TEST_PIN)

/** A paired device as NativeAgent keeps it after pairing (no entitlement received yet). */
internal fun keepPairing() = NativeState(appContext()).save(
    NativeState(appContext()).read().put("credentials", JSONObject().put("deviceId", "tv-1").put("familyId", "family-1")
        .put("accessToken", "a").put("refreshToken", "r"))
)

internal fun launcherIntent(viewer: Boolean = false): Intent = Intent(Intent.ACTION_MAIN)
    .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setClass(appContext(), MainActivity::class.java)
    .also { if (viewer) it.putExtra("tvinfo_viewer", true) }

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** A remote key, down and up, through the activity as Android delivers it. */
internal fun ActivityScenario<MainActivity>.press(vararg codes: Int) = onActivity { activity ->
    codes.forEach {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }
}

private fun View.pinPad(): PinPadView? = this as? PinPadView
    ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).pinPad() } }

/** Types the parent PIN on the PIN pad with the remote's number keys and confirms it. */
internal fun ComposeTestRule.typePin(scenario: ActivityScenario<MainActivity>, pin: String = TEST_PIN) {
    var pad: PinPadView? = null
    waitUntil(10_000) { scenario.onActivity { pad = it.window.decorView.pinPad() }; pad != null }
    (pin.map { KeyEvent.KEYCODE_0 + (it - '0') } + KeyEvent.KEYCODE_ENTER).forEach {
        pad!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        pad!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }
}

/** From the watching home, 家长管理 and the parent PIN open management's overview. */
internal fun ComposeTestRule.unlockManagement(scenario: ActivityScenario<MainActivity>) {
    waitForText("切换观看者")
    onNode(hasText("家长管理") and hasClickAction()).performClick()
    typePin(scenario)
    waitForText("家长概览")
}

/** Lets the device clock run, with every delayed task on the main thread due meanwhile. */
internal fun ComposeTestRule.passTime(seconds: Long) {
    repeat(seconds.toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    waitForIdle()
}
