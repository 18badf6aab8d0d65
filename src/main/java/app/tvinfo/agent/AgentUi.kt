/*
 * Immutable snapshot of the agent screen's state. The defaults describe an inactive, unpaired
 * agent with a 300-second heartbeat, a 600-second offline threshold and unknown server
 * reachability (null).
 */
package app.tvinfo.agent

data class AgentUi(
    val active: Boolean = false,
    val pairingCode: String = "",
    val family: String = "",
    val needsConfirm: Boolean = false,
    val paired: Boolean = false,
    val needsReconnect: Boolean = false,
    val television: String = "",
    val heartbeatSeconds: Int = 300,
    val offlineAfterSeconds: Int = 600,
    val lastHeartbeatAt: String = "",
    val serverReachable: Boolean? = null,
    val lastServerContactElapsedMs: Long? = null,
    val message: String = tvText("连接家庭后，可以接收家长的文字提醒。")
)
