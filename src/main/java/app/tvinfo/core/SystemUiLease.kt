/*
 * Tracks a time-limited lease for a system UI window owned by one package, with every method
 * synchronized on the instance. window() sets or drops the lease, observeForeground() extends or
 * ends it from foreground reports, and active() tests it against a clock value the caller
 * supplies.
 */
package app.tvinfo.core

class SystemUiLease {
    private var owner: String? = null
    private var until = 0L
    private var transientWindow = false
    private var observed = 0L

    @Synchronized fun window(packageName: String, owned: Boolean, isTransient: Boolean, now: Long, parentSettings: Boolean = false) {
        owner = if (owned) packageName else null
        transientWindow = isTransient
        observed = now
        // Owned windows last 3.5 s if transient, five minutes under parent settings, and eight
        // seconds otherwise; isTransient takes precedence over parentSettings.
        until = if (!owned) 0 else now + when {
            isTransient -> 3_500L
            parentSettings -> CROSS_APP_LEASE_MS
            else -> LEASE_MS
        }
    }

    /**
     * 同一应用的非临时窗口在前台时续期租约；
     * 前台切换到其他应用且距窗口记录已满 3.5 秒时清除租约并返回 true。
     */
    @Synchronized fun observeForeground(packageName: String?, now: Long): Boolean {
        val current = owner ?: return false
        val foreground = packageName ?: return false
        when {
            foreground == current && !transientWindow -> until = maxOf(until, now + 3_500)
            foreground != current && now - observed >= 3_500 -> { clear(); return true }
            else -> Unit
        }
        return false
    }

    @Synchronized fun active(now: Long): Boolean = owner != null && now < until
    @Synchronized fun clear() { owner = null; until = 0 }

    private companion object {
        const val LEASE_MS = 8_000L
        const val CROSS_APP_LEASE_MS = 5 * 60_000L
    }
}
