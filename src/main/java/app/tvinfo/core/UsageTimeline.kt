package app.tvinfo.core

import java.util.UUID
import kotlin.math.abs

/**
 * Maps elapsed time of one boot to wall time through a versioned anchor.
 * Wall time is rounded down to whole seconds; the anchor is replaced with a new
 * epoch only when the measured wall clock leaves the allowed correction window.
 */
class UsageTimeline(private val boot: String, saved: UsageTimeAnchor? = null) {
    /**
     * A saved anchor from another boot is dropped, since elapsed time only maps within its own
     * boot.
     */
    var anchor: UsageTimeAnchor? = saved?.takeIf { it.boot == boot }
        private set

    fun synchronize(elapsed: Long, wall: Long): Boolean {
        val measured = Math.floorDiv(wall, 1000) * 1000
        val old = anchor
        // Elapsed earlier than the anchor gives no projection, which forces a re-anchor.
        val projected = if (old != null && elapsed >= old.elapsed) {
            old.wall + Math.floorDiv(elapsed - old.elapsed, 1000) * 1000
        } else {
            null
        }
        // Example: anchor wall 10_000 at elapsed 5_000. Elapsed 8_500 projects 13_000, and wall
        // 14_900 measures 14_000. The gap of 1_000 keeps the anchor.
        if (projected != null && abs(projected - measured) <= MAX_CORRECTION_MS) return false
        // Re-anchor on the measured wall time with the next epoch.
        anchor = UsageTimeAnchor(boot, elapsed, measured, (old?.epoch ?: 0L) + 1L)
        return true
    }

    /**
     * Before the anchor, floorDiv rounds down: elapsed 1_500 earlier maps to wall minus 2_000.
     */
    fun project(elapsed: Long): Long? = anchor?.let { it.wall + Math.floorDiv(elapsed - it.elapsed, 1000) * 1000 }

    fun boundary() {
        // Only continuityId changes, and epoch and times stay. Without an anchor this does
        // nothing.
        anchor = anchor?.copy(continuityId = UUID.randomUUID().toString())
    }

    companion object { const val MAX_CORRECTION_MS = 2_000L }
}
