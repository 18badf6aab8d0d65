/*
 * Serializable anchor tying one boot's elapsed time to wall time, with an epoch and a continuity
 * identifier.
 */
package app.tvinfo.core

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class UsageTimeAnchor(
    val boot: String,
    val elapsed: Long,
    val wall: Long,
    val epoch: Long = 1L,
    val continuityId: String = UUID.randomUUID().toString(),
)
