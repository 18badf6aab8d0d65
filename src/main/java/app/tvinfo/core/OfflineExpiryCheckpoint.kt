package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class OfflineExpiryCheckpoint(
    val boot: String,
    val elapsed: Long,
    val lowerMillis: Long,
    val verifiedBoot: Boolean,
) {
    fun lowerAt(currentBoot: String, now: Long, verified: Boolean): Long {
        // Within the same boot only the time since the checkpoint counts; across boots
        // the new uptime is trusted only when both boots are verified.
        val advanced = if (currentBoot == boot) {
            (now - elapsed).coerceAtLeast(0)
        } else if (verifiedBoot && verified) {
            now
        } else {
            0L
        }
        // Clamping advanced keeps the sum from overflowing: lowerMillis near Long.MAX_VALUE
        // saturates at Long.MAX_VALUE instead of wrapping negative.
        return lowerMillis + advanced.coerceAtMost(Long.MAX_VALUE - lowerMillis)
    }
}
