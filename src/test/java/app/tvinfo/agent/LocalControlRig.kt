package app.tvinfo.agent

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.tvinfo.core.DeviceTimeSettings
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.time.ZonedDateTime

/**
 * A paired TV past first run as the local-control tests use it: pairing credentials as NativeAgent
 * keeps them (no service entitlement received, so the gate is as the code leaves a new device),
 * the parent PIN, usage access and overlay permission granted through Robolectric's shadows, a
 * video app in front, and the device clock moved second by second with a LocalControl tick each.
 */
internal object LocalRig {
    const val PIN = "314159"
    const val VIDEO = "com.example.video"
    const val ZONE = "Asia/Shanghai"
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun paired(): LocalControl {
        NativeState(context).save(NativeState(context).read().put("credentials", JSONObject()
            .put("deviceId", "tv-1").put("familyId", "family-1").put("accessToken", "a").put("refreshToken", "r")))
        return ready()
    }

    /** Past first run (the PIN set, usage access and overlays granted, the video app in front). */
    fun ready(): LocalControl {
        PinSecurity(context).setup(PIN)
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        inFront(VIDEO)
        return LocalControl.get(context)
    }

    /** The app the usage stats report as resumed last. */
    fun inFront(app: String) = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        .addEvent(app, System.currentTimeMillis() - 1, UsageEvents.Event.ACTIVITY_RESUMED)

    /** The family service's time as a device sync hands it to LocalControl (local time in ZONE). */
    /**
     * A paired TV at 20:00 family time whose parent requires the PIN for adult viewing in the usual
     * window 19:00-21:00 (the viewer preferences as the sync caches them), locked by a 60-second
     * daily limit that was watched through.
     */
    fun dailyLimitLock(): LocalControl = paired().apply {
        serverTimeIs("2026-12-16T20:00:00")
        viewerAvailability(true)
        cacheViewerPreferences(JSONObject().put("revision", 1).put("requireTvPin", true).put("cutoffEnabled", true)
            .put("startMinute", 19 * 60).put("cutoffMinute", 21 * 60).put("weekdays", org.json.JSONArray((1..7).toList())))
        applyRemote(1, 60, 0, 0, null, null, null)
        watch(60)
    }

    fun LocalControl.serverTimeIs(local: String) {
        val elapsed = SystemClock.elapsedRealtime()
        syncTime(ZonedDateTime.parse("$local+08:00[$ZONE]").toInstant().toEpochMilli(), elapsed, elapsed,
            DeviceTimeSettings("tv-1", 1, ZONE))
        settle()
    }

    /** Lets [seconds] pass on the device clock, one tick per second as the worker runs them. */
    fun LocalControl.watch(seconds: Int) = repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settle()
    }

    /** Runs one tick now and waits for it and for what it posted to the main thread. */
    fun LocalControl.settle() {
        securitySurfaceChanged()
        viewerCutoffMinute()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun screen(on: Boolean) = shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(on)

    /** Every overlay window now attached (the lock overlay, the ending warning ...). */
    fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views

    fun overlayTexts(): List<String> = overlays().flatMap { texts(it) }

    fun overlayShows(text: String) = overlayTexts().any { it.contains(text) }

    fun overlayView(text: String): View? = overlays().firstNotNullOfOrNull { find(it, text) }

    /** Clicks the overlay button showing [text] and lets the main thread run what it posted. */
    fun press(text: String) {
        (overlayView(text) ?: throw AssertionError("no \"$text\" in ${overlayTexts()}")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types the parent PIN on the PIN pad inside the overlay, as the remote's number keys do. */
    fun typePinOnOverlay(pin: String = PIN) {
        fun pad(view: View): PinPadView? = view as? PinPadView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { pad(group.getChildAt(it)) } }
        val target = overlays().firstNotNullOfOrNull { pad(it) } ?: throw AssertionError("no PIN pad in ${overlayTexts()}")
        // The window manager gives a focusable overlay window the focus; Robolectric's does not.
        target.rootView.viewRootImpl?.windowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        (pin.map { KeyEvent.KEYCODE_0 + (it - '0') } + KeyEvent.KEYCODE_ENTER).forEach {
            target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
            target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        }
    }

    /** Waits in real time (PIN hashing and the network run on their own threads), the main thread running, until [done]. */
    fun waitFor(what: String, seconds: Long = 30, done: () -> Boolean) {
        val until = System.nanoTime() + seconds * 1_000_000_000L
        while (!done()) {
            if (System.nanoTime() > until) throw AssertionError("timed out: $what; overlay ${overlayTexts()}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
