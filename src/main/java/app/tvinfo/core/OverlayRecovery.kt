/*
 * Rate-limits recovery attempts to at most limit per windowMs window, spaced at least intervalMs
 * apart; exhausted reports when the current window's quota is spent.
 */
package app.tvinfo.core

class OverlayRecovery(
    private val intervalMs: Long = 1_500,
    private val windowMs: Long = 15_000,
    private val limit: Int = 3,
) {
    private var count = 0
    private var windowStart = NEVER
    private var lastAttempt = NEVER

    fun allow(now: Long): Boolean {
        // A clock that goes backwards also restarts the window.
        if (windowStart == NEVER || now < windowStart || now - windowStart >= windowMs) {
            windowStart = now
            count = 0
        }
        if (count >= limit) return false
        // With the defaults, an attempt at 0 is allowed, one at 1000 is refused, and one at 1500
        // is allowed.
        if (lastAttempt != NEVER && now - lastAttempt in 0 until intervalMs) return false
        count++
        lastAttempt = now
        return true
    }

    fun exhausted(now: Long): Boolean =
        windowStart != NEVER && now - windowStart in 0 until windowMs && count >= limit

    fun reset() {
        windowStart = NEVER
        lastAttempt = NEVER
        count = 0
    }

    private companion object {
        const val NEVER = Long.MIN_VALUE
    }
}
