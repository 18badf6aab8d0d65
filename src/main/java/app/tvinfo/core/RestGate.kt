package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class RestGate(
    val boot: String,
    val untilElapsed: Long,
    val untilServer: Long,
    val durationSeconds: Long
) {
    /**
     * Seconds left, rounded up. Uses the elapsed clock on the same boot, else the server
     * clock if known, else the full duration.
     */
    fun remaining(bootId: String, elapsed: Long, server: Long?): Long {
        // Times are milliseconds; adding 999 rounds up, e.g. 1500 ms left gives 2 seconds, and
        // past deadlines give 0.
        if (boot == bootId) return ((untilElapsed - elapsed + 999) / 1000).coerceAtLeast(0)
        if (server != null) return ((untilServer - server + 999) / 1000).coerceAtLeast(0)
        return durationSeconds
    }
}
