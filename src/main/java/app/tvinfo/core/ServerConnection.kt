package app.tvinfo.core

/**
 * Each state is picked by serverConnection in its precedence order.
 */
enum class ServerConnection { UNPAIRED, RECONNECT, PAUSED, CONNECTING, CONNECTED, UNREACHABLE }
