/*
 * Holds a serializable countdown lock that is replaced by copies rather than changed: apply starts
 * or releases a lock from a newer revision, advance lowers the remaining time, and releaseWithPin
 * ends an active lock.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class ManualLockState(
    val lockId: String = "",
    val revision: Long = 0,
    val active: Boolean = false,
    val remainingMs: Long = 0,
    val bootId: String = "",
    val lastElapsed: Long = 0,
    val trustedDeadline: Long? = null,
    val phase: String = "NONE",
    val deviceScope: String = "",
) {
    fun advance(boot: String, elapsed: Long, trustedNow: Long?): ManualLockState {
        if (!active) return this
        val sameBoot = boot == bootId
        // Time only counts within the same boot; after a reboot none is subtracted. Example:
        // remaining 5000, lastElapsed 1000, elapsed 3000 gives 3000 left.
        val localElapsed = if (sameBoot) (elapsed - lastElapsed).coerceAtLeast(0) else 0L
        var next = (remainingMs - localElapsed).coerceAtLeast(0)
        // The trusted deadline caps the remainder, so the smaller of the two wins.
        if (trustedNow != null && trustedDeadline != null) next = minOf(next, (trustedDeadline - trustedNow).coerceAtLeast(0))
        return copy(
            active = next > 0,
            remainingMs = next,
            bootId = boot,
            lastElapsed = if (sameBoot) maxOf(lastElapsed, elapsed) else elapsed,
            phase = if (next == 0L) "EXPIRED" else phase,
        )
    }

    fun apply(id: String, rev: Long, enabled: Boolean, seconds: Int, boot: String, elapsed: Long, trustedNow: Long?, scope: String = deviceScope): ManualLockState {
        // An older or equal revision is ignored only within the same scope, so a different scope
        // always replaces the state.
        if (scope == deviceScope && rev <= revision) return this
        // A release carries no duration.
        require(rev > 0 && (!enabled || seconds in 1..86400))
        return ManualLockState(
            id, rev, enabled,
            if (enabled) seconds * 1000L else 0L,
            boot, elapsed,
            if (enabled && trustedNow != null) trustedNow + seconds * 1000L else null,
            if (enabled) "APPLIED" else "RELEASED",
            scope,
        )
    }

    fun releaseWithPin(verified: Boolean): ManualLockState {
        // Throws when not verified, even if the lock is already inactive.
        require(verified)
        return if (active) copy(active = false, remainingMs = 0, phase = "PIN_RELEASED") else this
    }
}
