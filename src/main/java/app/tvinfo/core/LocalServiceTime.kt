/*
 * Clock snapshot per device, family and epoch, in which a null earliestMillis makes allowToday
 * grant nothing.
 */
package app.tvinfo.core

data class LocalServiceTime(
    val deviceId: String,
    val familyId: String,
    val epoch: Long,
    val elapsed: Long,
    val earliestMillis: Long?,
    val latestMillis: Long,
    val serviceUntil: Long,
)
