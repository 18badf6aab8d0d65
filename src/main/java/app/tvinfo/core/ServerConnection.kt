package app.tvinfo.core

/**
 * Each state is picked by serverConnection in its precedence order.
 */
enum class ServerConnection { UNPAIRED, RECONNECT, PAUSED, CONNECTING, CONNECTED, UNREACHABLE }

/**
 * Derives the server connection state. Reconnect, pairing and pause states
 * take precedence over reachability and the time since the last contact.
 */
fun serverConnection(
    active: Boolean,
    paired: Boolean,
    needsReconnect: Boolean,
    reachable: Boolean?,
    lastContactElapsedMs: Long?,
    nowElapsedMs: Long,
    offlineAfterSeconds: Int,
): ServerConnection {
    if (needsReconnect) return ServerConnection.RECONNECT
    if (!paired) return ServerConnection.UNPAIRED
    if (!active) return ServerConnection.PAUSED
    // A null reachability means unknown and falls through to the contact check.
    if (reachable == false) return ServerConnection.UNREACHABLE
    if (lastContactElapsedMs == null) return ServerConnection.CONNECTING
    val silence = nowElapsedMs - lastContactElapsedMs
    // With offlineAfterSeconds 30, exactly 30_000 ms silence is still connected; a contact stamped
    // after now counts as unreachable.
    if (silence < 0 || silence > offlineAfterSeconds * 1000L) return ServerConnection.UNREACHABLE
    return ServerConnection.CONNECTED
}
