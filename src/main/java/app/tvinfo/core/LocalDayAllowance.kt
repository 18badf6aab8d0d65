/*
 * Serializable grant of viewing time tied to one boot, device, family, service epoch, password
 * revision and timezone, which active rechecks against current values before honoring it.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalDayAllowance(
    val boot: String,
    val deviceId: String,
    val familyId: String,
    val serviceEpoch: Long,
    val passwordRevision: Long,
    val timezone: String,
    val endsElapsed: Long,
    val endsAtMillis: Long,
) {
    /**
     * Both limits must hold: elapsed below endsElapsed and the trusted latest time below
     * endsAtMillis, while a null time always fails.
     */
    fun active(
        time: LocalServiceTime?,
        boot: String,
        elapsed: Long,
        timezone: String,
        passwordRevision: Long,
    ): Boolean =
        time != null
            && time.deviceId == deviceId
            && time.familyId == familyId
            && time.epoch == serviceEpoch
            && this.boot == boot
            && this.timezone == timezone
            && this.passwordRevision == passwordRevision
            && elapsed < endsElapsed
            && time.latestMillis < endsAtMillis
}
