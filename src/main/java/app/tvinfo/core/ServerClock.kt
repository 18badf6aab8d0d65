package app.tvinfo.core

/**
 * Keeps the server time as an interval between a lower and an upper bound,
 * anchored to the local elapsed clock at the moment of sync. A sync is only
 * accepted if the round trip took at most 10 seconds, and readings are only
 * answered up to 15 minutes after the sync.
 */
class ServerClock {
    private var upperAtSync: Long? = null
    private var lowerAtSync: Long? = null
    private var elapsedAtSync = 0L

    @Synchronized
    fun sync(serverEpochMs: Long, requestElapsed: Long, responseElapsed: Long): Boolean {
        val latencyMs = responseElapsed - requestElapsed
        // A rejected sync also drops the previous reading, so both getters return null until the
        // next accepted sync.
        if (latencyMs !in 0..10_000) {
            upperAtSync = null
            lowerAtSync = null
            return false
        }
        // Adds the whole round trip plus one second, e.g. server 5_000 with latency 200 gives
        // 6_200.
        upperAtSync = serverEpochMs + latencyMs + 1000
        lowerAtSync = serverEpochMs
        elapsedAtSync = responseElapsed
        return true
    }

    /** Latest possible current time, or null if there is no fresh reading. */
    @Synchronized
    fun now(elapsed: Long): Long? =
        upperAtSync?.let { base ->
            val age = elapsed - elapsedAtSync
            // Ages 0 to 900_000 ms inclusive count; an elapsed value before the sync gives null.
            if (age in 0..<900_001) base + age else null
        }

    /** Earliest possible current time, or null if there is no fresh reading. */
    @Synchronized
    fun notBeforeNow(elapsed: Long): Long? =
        lowerAtSync?.let { base ->
            val age = elapsed - elapsedAtSync
            if (age in 0..<900_001) base + age else null
        }
}
