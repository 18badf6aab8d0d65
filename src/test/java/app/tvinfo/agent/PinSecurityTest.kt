/*
 * Checks PinSecurity and AdminSession. A wrong PIN on the pad is refused and the right one opens
 * an admin window that ends between 299 and 301 s. Every fifth failure starts a cooldown in which
 * even the right PIN is refused, and change() needs a granted window and raises the password
 * revision. A PBKDF2 record is rehashed as Argon2id on its first successful verify. Time moves
 * only through ShadowSystemClock, so windows and cooldowns are measured on Robolectric's clock.
 */
package app.tvinfo.agent

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.tvinfo.core.PinHash
import app.tvinfo.core.protocolJson
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** J15: the parent PIN as the PIN pad and the management entry use it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class PinSecurityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Flattens the whole view tree into its TextView texts in depth-first order, so the error
     * message can be found anywhere on screen.
     */
    private fun View.texts(): List<String> = listOfNotNull((this as? TextView)?.text?.toString()) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).texts() } } ?: emptyList())

    @Test fun theManagementPadRefusesAWrongPinAndTheRightOneOpensAFiveMinuteAdminWindow() {
        setParentPin()
        assertEquals("ARGON2ID", PinSecurity(appContext()).algorithm())
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.waitForText("家长管理")
            compose.onNode(hasText("家长管理") and hasClickAction()).performClick()
            // A PIN different from the one setParentPin stored, typed through the pad.
            compose.typePin(scenario, "147258")
            compose.waitUntil(20_000) {
                var shown = false
                scenario.onActivity { shown = "密码不正确，请重试" in it.window.decorView.texts() }
                shown
            }
            assertFalse(AdminSession.valid())
            // Without a PIN argument typePin must type the PIN setParentPin stored, since this
            // entry is what opens management.
            compose.typePin(scenario)
            compose.waitForText("授权与帮助")
            assertTrue(AdminSession.valid())
            // 299 s after the grant the window still holds, and at 301 s it has ended, so the
            // limit lies in between. That matches the five minutes in the test name.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(299))
            assertTrue(AdminSession.valid())
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
            assertFalse(AdminSession.valid())
        }
    }

    @Test fun everyFifthWrongPinCoolsDownAsCoreSaysEvenForTheRightPin() {
        val pins = PinSecurity(appContext())
        pins.setup(TEST_PIN)
        // Four failures in a row are refused without any cooldown.
        repeat(4) { assertEquals("密码不正确，请重试", pins.verify("147258")) }
        // The fifth failure starts 30 s; the right PIN is not even tried meanwhile.
        assertEquals("密码不正确，请重试", pins.verify("147258"))
        // During the cooldown the right PIN gets the wait message instead of being checked.
        assertEquals("请在 30 秒 后再试", pins.verify(TEST_PIN))
        // After 28.5 s of the 30 s cooldown, 1.5 s remain and are shown as 2 s, so remaining
        // seconds are rounded up. Another 1.5 s reaches 30 s, and the right PIN is accepted.
        ShadowSystemClock.advanceBy(Duration.ofMillis(28_500))
        assertEquals("请在 2 秒 后再试", pins.verify(TEST_PIN))
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_500))
        assertNull(pins.verify(TEST_PIN))
        // Success clears the count: four new failures do not cool down.
        repeat(4) { assertEquals("密码不正确，请重试", pins.verify("147258")) }
        assertNull(pins.verify(TEST_PIN))
    }

    @Test fun changeNeedsTheAdminWindowOfTheOldPin() {
        val pins = PinSecurity(appContext())
        pins.setup(TEST_PIN)
        AdminSession.clear()
        // With no window open, change throws and leaves the old PIN valid at revision 1.
        assertThrows(IllegalStateException::class.java) { pins.change("369147") }
        assertNull(pins.verify(TEST_PIN))
        assertEquals(1L, pins.passwordRevision())
        // As the PIN pad does: the old PIN verified, then the window granted for that generation.
        assertTrue(AdminSession.grantIfCurrent(AdminSession.generation))
        pins.change("369147")
        assertEquals("密码不正确，请重试", pins.verify(TEST_PIN))
        assertNull(pins.verify("369147"))
        assertEquals(2L, pins.passwordRevision())
        // AdminSession is shared state, so the window is cleared to keep it from carrying into
        // other tests.
        AdminSession.clear()
    }

    @Test fun anOlderPbkdf2RecordStillVerifiesAndIsRehashedAsArgon2id() {
        // Stores a record made by core's PinHash.create directly in the "pin" NativeState, which
        // PinSecurity then reports as PBKDF2_SHA256.
        NativeState(appContext(), "pin").save(org.json.JSONObject()
            .put("record", protocolJson.encodeToString(PinHash.create(TEST_PIN))))
        val pins = PinSecurity(appContext())
        assertEquals("PBKDF2_SHA256", pins.algorithm())
        // A failed verify leaves the record as it was; only a successful one rehashes it. The
        // second success shows that the rehashed record accepts the same PIN.
        assertEquals("密码不正确，请重试", pins.verify("147258"))
        assertEquals("PBKDF2_SHA256", pins.algorithm())
        assertNull(pins.verify(TEST_PIN))
        assertEquals("ARGON2ID", pins.algorithm())
        assertNull(pins.verify(TEST_PIN))
    }
}
