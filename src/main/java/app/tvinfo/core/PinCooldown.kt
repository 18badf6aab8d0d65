/*
 * Pairs a possibly updated PinRecord with milliseconds left before retrying.
 */
package app.tvinfo.core

data class PinCooldown(
    val record: PinRecord,
    val remainingMillis: Long,
)
