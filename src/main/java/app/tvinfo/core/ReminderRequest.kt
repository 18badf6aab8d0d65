/*
 * Serializable reminder request that pairs content and presentation with a start TTL in seconds
 * and a capability revision.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class ReminderRequest(
    val content: TextContent,
    val presentation: Presentation,
    val startTtlSeconds: Int,
    val capabilityRevision: Long
)
