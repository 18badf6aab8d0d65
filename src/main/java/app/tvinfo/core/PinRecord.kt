/*
 * Stores a salted PIN digest with its hashing settings, plus a failure count and a boot-bound
 * cooldown deadline.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class PinRecord(
    val salt: String,
    val digest: String,
    val iterations: Int = PinHash.ITERATIONS,
    val failures: Int = 0,
    val cooldownBoot: String = "",
    val cooldownUntilElapsed: Long = 0L,
    val algorithm: String = "PBKDF2_SHA256",
    val memoryKiB: Int = 0
)
