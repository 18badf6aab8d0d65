package app.tvinfo.agent

import app.tvinfo.core.TVUpdateCandidate

/**
 * The defaults describe the idle state, and the read-only fields mean updates go through copy().
 */
data class TVUpdateUi(
    val phase: String = "IDLE",
    val candidate: TVUpdateCandidate? = null,
    val progress: Int = 0,
    val error: String = "",
    val slowCheck: Boolean = false,
)
