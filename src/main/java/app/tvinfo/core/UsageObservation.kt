package app.tvinfo.core

import kotlinx.serialization.Serializable

/**
 * enforcementActive defaults to null, so payloads without it still decode.
 */
@Serializable
data class UsageObservation(
    val reason: String,
    val playbackEvidence: String,
    val enforcementActive: Boolean? = null,
)
