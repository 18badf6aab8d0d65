package app.tvinfo.core

import kotlinx.serialization.Serializable

/**
 * Serializable health snapshot; lastSampleAt may be null and defaults to it.
 */
@Serializable
data class UsageCollectionHealth(
    val state: String,
    val serviceState: String,
    val lastSampleAt: String? = null,
)
