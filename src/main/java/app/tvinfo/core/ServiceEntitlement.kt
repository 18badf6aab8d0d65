/*
 * Defines a serializable entitlement record whose fields all have defaults, so keys missing from
 * the input decode to an unmanaged, available, enabled entitlement.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

/**
 * serviceUntil and leaseUntil default to Long.MAX_VALUE, and no Long value is greater than that.
 */
@Serializable
data class ServiceEntitlement(
    val managed: Boolean = false,
    val available: Boolean = true,
    val enabled: Boolean = true,
    val state: String = "LEGACY",
    val familyId: String = "",
    val deviceId: String = "",
    val serverMillis: Long = 0,
    val serviceUntil: Long = Long.MAX_VALUE,
    val leaseUntil: Long = Long.MAX_VALUE,
    val resumeRevision: Long = 0,
    val issuedSequence: Long = 0,
    val continuityVersion: Int = 0,
    val coverageStartMillis: Long = 0,
    val activationMillis: Long = 0,
    val inviteGift: Boolean = false,
    val trialUntil: Long = 0
)
