/*
 * Keeps one view shown as a system overlay window while the caller wants it and the service
 * authority allows it. show copies the layout, registers with OverlayAccess, attaches once and
 * starts a 500 ms poll that calls refresh. refresh detaches on screen-off, a higher-priority host
 * or no backend, and reattaches when the window moved backend, vanished, was hidden or lost focus.
 * close stops the poll, unregisters and clears all state. onLost fires at most once per show, and
 * only for finite hosts unless the service itself stops.
 */
package app.tvinfo.agent

import android.content.Context
import android.hardware.input.InputManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import app.tvinfo.core.OverlayRecovery
import org.json.JSONObject

class OverlayWindowHost(
    private val context: Context,
    val priority: Int,
    private val focusable: Boolean,
    private val finite: Boolean = false,
    private val localViewing: Boolean = false,
    private val onLost: (String) -> Unit = {}
) {
    private val main = Handler(Looper.getMainLooper())
    private val authority = ServiceAuthority.get(context)
    private val recovery = OverlayRecovery()
    private var root: View? = null
    private var params: WindowManager.LayoutParams? = null
    private var owner: OverlayAccess.Backend? = null
    private var selectedBackendKey: String? = null
    private var focus: View? = null
    // Bumped on every successful attach and every close, so a focus request posted by an older
    // attach sees a different value and does nothing.
    private var generation = 0L
    private var repairs = 0
    private var health = "CLOSED"
    private var failed = false

    // True from show until close; poll, refresh and lost all do nothing while it is false.
    internal var wanted = false
        private set

    // The callback registered with the authority closes the host whenever it runs and
    // serviceAllowed is false.
    init { authority.onQuiet(localViewing) { if (!serviceAllowed()) stopForService() } }

    fun serviceAllowed(): Boolean =
        if (localViewing) authority.localAllowed() else authority.allowed()

    private fun stopForService() {
        // Reports SERVICE_INACTIVE only while shown; finally closes even if onLost throws.
        try { if (wanted) lost("SERVICE_INACTIVE") }
        finally { close() }
    }
    private val poll = object : Runnable {
        override fun run() { if (wanted) { refresh(); main.postDelayed(this, 500) } }
    }

    // Returns only whether the first attach worked; on false the host stays wanted and the poll
    // keeps retrying.
    fun show(view: View, layout: WindowManager.LayoutParams): Boolean {
        if (!serviceAllowed()) { stopForService(); return false }
        // Dropping any earlier view and poll first means repeated show calls never leave two
        // windows or two polls.
        close()
        // A private copy keeps later edits to the caller's object out of reattaches.
        wanted = true; root = view; params = WindowManager.LayoutParams().apply { copyFrom(layout) }
        recovery.reset(); failed = false; repairs = 0
        OverlayAccess.register(this)
        val attached = attach()
        main.postDelayed(poll, 500)
        return attached
    }

    private fun attach(): Boolean {
        if (!serviceAllowed()) { stopForService(); return false }
        val view = root ?: return false
        if (!context.getSystemService(PowerManager::class.java).isInteractive) { health = "SCREEN_OFF"; return false }
        if (OverlayAccess.higherThan(this)) { health = "SUSPENDED_BY_PRIORITY"; return false }
        val backend = OverlayAccess.backend(context)
        if (backend == null) { health = if (OverlayAccess.systemUiActive()) "SYSTEM_UI" else "PERMISSION_REQUIRED"; return false }
        selectedBackendKey = backend.key
        if (!recovery.allow(SystemClock.elapsedRealtime())) return false
        // An old attachment is removed before adding again; if removal cannot be confirmed, no
        // second add is tried.
        if (owner != null || view.isAttachedToWindow || view.parent != null) if (!detach()) return false
        val next = WindowManager.LayoutParams().also {
            // Type and token always come from the backend, not from the caller's params.
            it.copyFrom(params!!); it.type = backend.type; it.token = null
            it.title = "TVInfo protected surface $priority"
            // Touch-through overlays are capped at the system's maximum obscuring opacity
            if (Build.VERSION.SDK_INT >= 31 && it.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && it.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
                it.alpha = minOf(it.alpha, context.getSystemService(InputManager::class.java).maximumObscuringOpacityForTouch.coerceIn(0f, 1f))
        }
        try {
            owner = backend
            backend.manager.addView(view, next)
            val current = ++generation; health = "ATTACHED"; failed = false
            if (focusable) {
                val lastFocus = focus
                view.post {
                    // The post runs later, so it first checks that this attach is still current;
                    // the previously focused child is restored if still attached, otherwise the
                    // root takes focus only when nothing inside holds it.
                    if (serviceAllowed() && wanted && generation == current && this.root === view && view.isAttachedToWindow) {
                        if (lastFocus != null && lastFocus.isAttachedToWindow) lastFocus.requestFocus()
                        else if (view.findFocus() == null) view.requestFocus()
                    }
                }
            }
            return true
        } catch (e: RuntimeException) {
            // Rolls back a partial add; the next poll may retry.
            health = "ATTACH_FAILED"; detach(); return false
        }
    }

    private fun detach(): Boolean {
        val view = root ?: return true
        // Keeps the last focused child so the next attach can restore it.
        focus = view.findFocus() ?: focus
        owner?.let { backend -> runCatching { backend.manager.removeViewImmediate(view) } }
        // Success is judged from the view's real state, not from whether removal threw; owner is
        // kept on failure so close can still reach the same manager.
        return if (!view.isAttachedToWindow && view.parent == null) { owner = null; true }
        else { health = "DETACH_FAILED"; false }
    }

    fun refresh(foreignWindow: Boolean = false) {
        if (!serviceAllowed()) { stopForService(); return }
        if (!wanted) return; val view = root ?: return
        val interactive = context.getSystemService(PowerManager::class.java).isInteractive
        if (!interactive) { detach(); health = "SCREEN_OFF"; if (finite) lost("DISPLAY_UNAVAILABLE"); return }
        if (OverlayAccess.higherThan(this)) { detach(); health = "SUSPENDED_BY_PRIORITY"; if (finite) lost("LOCAL_SURFACE_SUPERSEDED"); return }
        val backend = OverlayAccess.backend(context)
        if (backend == null) { detach(); health = if (OverlayAccess.systemUiActive()) "SYSTEM_UI" else "PERMISSION_REQUIRED"; if (finite) lost(if (OverlayAccess.systemUiActive()) "SYSTEM_WINDOW_ACTIVE" else "OVERLAY_PERMISSION_LOST"); return }
        // Moving to a different backend restarts the recovery budget.
        selectedBackendKey.let { if (it != null && it != backend.key) { recovery.reset(); selectedBackendKey = backend.key } }
        // Repair is needed when the window is on another backend, unattached or hidden, when a
        // focusable host lacks window focus, or when a foreign window appeared while this host is
        // not an accessibility overlay and no higher host exists. Example: attached and visible
        // but focusable without focus needs repair.
        val needsRepair = backend.key != owner?.key || !view.isAttachedToWindow ||
            view.windowVisibility != View.VISIBLE || focusable && view.isAttachedToWindow && !view.hasWindowFocus() ||
            foreignWindow && owner?.type != WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY && !OverlayAccess.higherThan(this)
        if (!needsRepair) return
        if (OverlayAccess.higherThan(this) && view.isAttachedToWindow && backend.key == owner?.key) return
        val now = SystemClock.elapsedRealtime()
        // Once exhausted, reattaching stops but the host stays wanted and keeps polling.
        if (recovery.exhausted(now)) {
            health = "RECOVERY_LIMIT"
            if (finite) lost("OVERLAY_RECOVERY_UNCONFIRMED")
            return
        }
        if (attach()) repairs++
    }

    // failed is cleared only by show.
    private fun lost(reason: String) { if (!failed && wanted) { failed = true; onLost(reason) } }

    fun close() {
        wanted = false; generation++; main.removeCallbacks(poll); OverlayAccess.unregister(this)
        // If removal fails the view is hidden and made untouchable and unfocusable through its
        // manager; all references are cleared either way.
        if (!detach()) root?.let { view ->
            view.visibility = View.GONE
            owner?.let { backend ->
                runCatching {
                    val dormant = (view.layoutParams as WindowManager.LayoutParams).apply {
                        flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    }
                    backend.manager.updateViewLayout(view, dormant)
                }
            }
        }
        root = null; owner = null; params = null; focus = null; selectedBackendKey = null; health = "CLOSED"
    }

    fun debugDetach() { check(false) }
    // backend names the owner's window type; health is the last status set.
    fun snapshot(): JSONObject =
        JSONObject().put("wanted", wanted).put("attached", root?.isAttachedToWindow == true)
            .put("windowVisible", root?.windowVisibility == View.VISIBLE).put("hasFocus", root?.hasWindowFocus() == true)
            .put("backend", when (owner?.type) { WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY -> "ENHANCED"; WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY -> "STANDARD"; else -> "NONE" })
            .put("health", health).put("repairs", repairs).put("generation", generation)
}
