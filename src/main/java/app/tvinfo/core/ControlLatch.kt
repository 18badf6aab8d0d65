/*
 * Serializable lock state whose fields all default to unlocked, zero or empty, so missing encoded
 * fields decode to those defaults.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class ControlLatch(
    val locked: Boolean = false,
    val reason: String = "",
    val policyRevision: Long = 0,
    val overrideBoot: String = "",
    val overrideUntilElapsed: Long = 0,
    val periodDay: String = "",
    val periodWeek: String = "",
    val lockedWindow: ViewingWindow? = null
)
