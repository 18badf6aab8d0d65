/*
 * Checks the lock overlay of a daily-limit lock on a TV with no entitlement, then the end time
 * that `allowToday` computes for a today unlock. The first test drives the overlay only through
 * `LocalRig`: it presses buttons, types the PIN and advances viewing time. It then reads the
 * results back from `control.status()` and from the texts on the overlay. The second test calls
 * `allowToday` directly on `LocalServiceTime` values that differ only in when the service ends.
 */
package app.tvinfo.agent

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.tvinfo.agent.LocalRig.overlayShows
import app.tvinfo.agent.LocalRig.overlayView
import app.tvinfo.agent.LocalRig.settle
import app.tvinfo.agent.LocalRig.watch
import app.tvinfo.core.LocalServiceTime
import app.tvinfo.core.allowToday
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.ZonedDateTime

/** J9: the lock overlay's buttons, on a paired TV that has received no service entitlement. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w960dp-h540dp-land-television-xhdpi")
class LockOverlayActionsTest {
    @Test fun lockOverlayOpensManagementAndRecoveryAndLiftsForTenMinutesAndForAdultViewing() {
        // `dailyLimitLock` hands back a control that is already locked, so the overlay's ending
        // text is present before any button is pressed.
        val control = LocalRig.dailyLimitLock()
        assertTrue(overlayShows("今天的观看约定已结束"))
        // Unlocking for today needs the service's time, which a device without an entitlement lacks.
        assertNull(overlayView("密码解锁"))

        // Robolectric records every started activity, and each `nextStartedActivity` call takes
        // the oldest one off that record, so the two presses must be checked in the order they
        // were made.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        LocalRig.press("家长管理")
        assertTrue(started.nextStartedActivity.getBooleanExtra("tvinfo_management", false))
        LocalRig.press("忘记密码")
        assertTrue(started.nextStartedActivity.getBooleanExtra("tvinfo_pin_recovery", false))

        LocalRig.press("密码加时 10 分钟")
        LocalRig.typePinOnOverlay()
        LocalRig.waitFor("the lock lifts") { !control.status().getBoolean("locked") }
        // Ten minutes is 600 s; the range also accepts 599 in case a second ticks over between
        // typing the PIN and reading the status.
        assertTrue(control.status().getLong("overrideRemainingSeconds") in 599L..600L)
        control.settle()
        assertFalse(overlayShows("今天的观看约定已结束"))

        // Idling 545 s of the 600 s allowance leaves less than a minute, so the next watched
        // second falls inside the warning's last minute; the 60 seconds watched after that overrun
        // the allowance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(545))
        control.watch(1)
        assertTrue("the allowance warns in its last minute", overlayShows("临时允许还剩"))
        control.watch(60)
        assertEquals("DAILY_BUDGET_EXHAUSTED", control.status().getString("reason"))
        assertTrue(overlayShows("今天的观看约定已结束"))

        LocalRig.press("大人观看")
        assertTrue(overlayShows("本次观看多久"))
        assertTrue(overlayShows("19:00 – 21:00"))
        LocalRig.press("本次使用常用时段")
        LocalRig.press("本次不使用常用时段")
        LocalRig.press("继续验证")
        LocalRig.typePinOnOverlay()
        LocalRig.waitFor("adult viewing starts") { control.status().getString("viewerCategory") == "ADULT" }
        // The expiry is 13:00 UTC, which is 21:00 at UTC+8, the end of the 19:00 – 21:00 window
        // shown above.
        assertEquals("the usual window ends it", "2026-12-16T13:00:00Z", control.status().getString("viewerExpiresAt"))
        control.settle()
        assertFalse(control.status().getBoolean("locked"))
        assertFalse(overlayShows("今天的观看约定已结束"))
    }

    @Test fun todayUnlockRunsToMidnightInTheFamilyZoneCappedByTheServiceEnd() {
        // 21:00 in Shanghai is three hours before the next midnight there.
        val now = ZonedDateTime.parse("2026-12-16T21:00:00+08:00[Asia/Shanghai]").toInstant().toEpochMilli()
        val midnight = ZonedDateTime.parse("2026-12-17T00:00:00+08:00[Asia/Shanghai]").toInstant().toEpochMilli()
        // Only the service end varies between cases; elapsed time 5_000 and wall time `now` stay
        // fixed.
        fun time(serviceUntil: Long) = LocalServiceTime("tv-1", "family-1", 1, 5_000, now, now, serviceUntil)
        val today = time(Long.MAX_VALUE).allowToday("boot", "Asia/Shanghai", 2)!!
        assertEquals(midnight, today.endsAtMillis)
        // The elapsed end is the reading's 5_000 ms plus the three hours to midnight: 5_000 +
        // 10_800_000.
        assertEquals(5_000 + 3 * 3_600_000L, today.endsElapsed)
        // Midnight in the family's zone, not the device's UTC midnight.
        assertEquals(midnight - 3_600_000L, time(Long.MAX_VALUE).allowToday("boot", "Asia/Tokyo", 2)!!.endsAtMillis)
        // A service that ends ten minutes from now caps the unlock before midnight.
        assertEquals(now + 600_000, time(now + 600_000).allowToday("boot", "Asia/Shanghai", 2)!!.endsAtMillis)
        assertNull("the service has ended", time(now).allowToday("boot", "Asia/Shanghai", 2))
    }
}
