/*
 * Immutable serializable record holding the state of one PIN recovery lease.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding, and then take those defaults.
 */
@Serializable
data class PinRecoveryLease(
    val id: String,
    val boot: String,
    val untilElapsed: Long,
    val recoveryHash: String,
    val attempts: Int = 0,
    val verified: Boolean = false,
    val consumed: Boolean = false,
    val passwordRevision: Long? = null,
    val deviceId: String = "",
)
