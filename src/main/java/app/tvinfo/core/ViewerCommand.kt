/*
 * Holds one serializable command record: identifier, revision, expected epoch and category are
 * required, while session, timing and timezone fields default to empty or zero.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

/**
 * Defaulted properties may be absent from decoded input.
 */
@Serializable
data class ViewerCommand(
    val commandId: String,
    val revision: Long,
    val expectedEpoch: Long,
    val category: String,
    val sessionId: String = "",
    val targetSessionId: String = "",
    val durationSeconds: Int = 0,
    val applyBefore: Long = 0,
    val expiresAt: Long = 0,
    val startsAt: Long = 0,
    val timezone: String = "",
)
