package app.tvinfo.core

/**
 * Defaults pass valid(): a 300-second heartbeat doubled exactly equals the 600-second offline
 * timeout.
 */
data class ConnectionSettings(
    val revision: Long = 0,
    val heartbeatSeconds: Int = 300,
    val offlineAfterSeconds: Int = 600,
) {
    /** Both intervals must be whole minutes, and the offline timeout at least two heartbeats and at most one day. */
    fun valid(): Boolean =
        revision >= 0 &&
            heartbeatSeconds % 60 == 0 &&
            offlineAfterSeconds % 60 == 0 &&
            heartbeatSeconds in 60..3600 &&
            heartbeatSeconds * 2 <= offlineAfterSeconds &&
            offlineAfterSeconds <= 86400
}
