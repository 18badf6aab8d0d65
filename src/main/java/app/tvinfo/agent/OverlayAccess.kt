/*
 * Decides whether overlay windows may be drawn and which window manager and window type to use,
 * then tells registered hosts to refresh when that answer changes. A connected accessibility
 * service takes precedence with the accessibility overlay type, the app's overlay permission is
 * the fallback, and no backend is given while systemUiActive is true. Connection changes,
 * appResumed and foreground observations post a refresh of every host on the main thread in
 * ascending priority. The revision counter is embedded in each key so callers can tell that the
 * backend changed.
 */
package app.tvinfo.agent

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.tvinfo.core.SystemUiLease
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

object OverlayAccess {
    data class Availability(val allowed: Boolean, val enhanced: Boolean, val key: String)
    data class Backend(val manager: WindowManager, val type: Int, val key: String)

    private val main = Handler(Looper.getMainLooper())
    private var service = WeakReference<AccessibilityService?>(null)
    /**
     * Weak keys drop hosts that are garbage collected without unregistering. Loops iterate a
     * toList copy, so a refresh that registers or unregisters does not disturb them.
     */
    private val hosts = Collections.newSetFromMap(WeakHashMap<OverlayWindowHost, Boolean>())
    private val systemUi = SystemUiLease()

    @Volatile
    private var connected = false

    @Volatile
    private var revision = 0L

    /**
     * Elapsed-realtime deadline. Windows seen before it are reported with parentSettings true, and
     * zero disables it.
     */
    private var settingsFlowUntil = 0L

    private var settingsPackage: String? = null
    private var ownPackage = ""

    /**
     * Snapshot-backed Compose state mirroring [connected]; set by
     * [connect]/[disconnect].
     */
    val connectedState: MutableState<Boolean> = mutableStateOf(false)

    fun available(context: Context): Boolean = connected || Settings.canDrawOverlays(context)

    fun enhanced(): Boolean = connected

    fun capture(context: Context): Availability {
        val enhanced = connected
        val canDraw = Settings.canDrawOverlays(context)
        val allowed = enhanced || canDraw
        // Example: a disconnected service with permission granted at revision 3 gives
        // "false:true:3". The key differs whenever connection, permission or revision changes.
        return Availability(allowed, enhanced, "$enhanced:$canDraw:$revision")
    }

    fun key(context: Context): String = "$connected:${Settings.canDrawOverlays(context)}:$revision"

    fun backend(context: Context): Backend? {
        // Checked first, so even a connected service yields no backend.
        if (systemUiActive()) {
            return null
        }

        (service.get()?.takeIf { connected })?.let {
            val manager = it.getSystemService(WindowManager::class.java)
            return Backend(manager, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, "enhanced:$revision")
        }

        if (!Settings.canDrawOverlays(context)) {
            return null
        }

        val manager = context.getSystemService(WindowManager::class.java)
        return Backend(manager, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, "standard:$revision")
    }

    fun connect(value: AccessibilityService) {
        service = WeakReference(value)
        connected = true
        connectedState.value = true
        // Changes every key, for example from "standard:3" to "enhanced:4", so hosts notice the
        // backend switch.
        revision += 1
        ownPackage = value.packageName
        // Records the package that handles the Settings action, such as a vendor settings app, so
        // windowChanged treats it as settings too. It is null when nothing resolves.
        settingsPackage = value.packageManager.resolveActivity(Intent(Settings.ACTION_SETTINGS), 0)?.activityInfo?.packageName
        changed()
    }

    fun disconnect(value: AccessibilityService) {
        // Only the most recently connected instance may disconnect. A late call from a replaced
        // service is ignored.
        if (service.get() !== value) {
            return
        }

        service.clear()
        connected = false
        connectedState.value = false
        systemUi.clear()
        revision += 1
        changed()
    }

    fun windowChanged(packageName: String?) {
        // Null, empty or own-package windows are skipped, so the app's own overlay never counts as
        // foreign.
        if (packageName.isNullOrEmpty() || packageName == ownPackage) {
            return
        }

        val settings = packageName == settingsPackage ||
            packageName in setOf(
                "com.android.settings",
                "com.android.tv.settings",
                "com.google.android.tv.settings",
                "com.android.systemui",
                "com.android.permissioncontroller",
                "com.google.android.permissioncontroller",
                "com.android.packageinstaller",
                "com.google.android.packageinstaller",
            )
        val now = SystemClock.elapsedRealtime()
        // isTransient is set only for the system UI package. parentSettings holds for five minutes
        // after permissionSettingsOpened.
        systemUi.window(
            packageName = packageName,
            owned = settings,
            isTransient = packageName == "com.android.systemui",
            now = now,
            parentSettings = now < settingsFlowUntil,
        )
        // Unlike changed, this refreshes synchronously on the calling thread and flags the window
        // as foreign.
        hosts.toList()
            .sortedBy { it.priority }
            .forEach { it.refresh(foreignWindow = true) }
    }

    fun appResumed() {
        settingsFlowUntil = 0L
        systemUi.clear()
        changed()
    }

    fun permissionSettingsOpened() {
        // 300_000 ms is five minutes. appResumed resets it to zero.
        settingsFlowUntil = SystemClock.elapsedRealtime() + 300_000
    }

    fun observeForeground(packageName: String?) {
        // Hosts refresh only when the lease reports a change.
        if (systemUi.observeForeground(packageName, SystemClock.elapsedRealtime())) {
            changed()
        }
    }

    fun systemUiActive(): Boolean = systemUi.active(SystemClock.elapsedRealtime())

    private fun changed() {
        main.post {
            hosts.toList().sortedBy { it.priority }.forEach { it.refresh() }
        }
    }

    internal fun register(host: OverlayWindowHost) {
        hosts += host
        // Only lower-priority hosts refresh, synchronously, because their higherThan answer is the
        // one that can change.
        hosts.toList().filter { it !== host && it.priority < host.priority }.forEach { it.refresh() }
    }

    internal fun unregister(host: OverlayWindowHost) {
        hosts -= host
        main.post {
            hosts.toList().sortedBy { it.priority }.forEach { it.refresh() }
        }
    }

    /**
     * Equal priorities don't count, and only hosts that are wanted do.
     */
    internal fun higherThan(host: OverlayWindowHost): Boolean =
        hosts.any { it !== host && it.wanted && it.priority > host.priority }
}
