/*
 * Pairs a device timezone with a scope and revision; fromWire rejects blank scopes, negative
 * revisions and unknown zone IDs, and supersedes decides whether incoming settings replace the
 * current ones.
 */
package app.tvinfo.core

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

data class DeviceTimeSettings(
    val deviceScope: String = "",
    val revision: Long = -1,
    val timezone: String = DEFAULT_TV_TIMEZONE,
) {
    private val zone = ZoneId.of(timezone)

    fun at(epochMillis: Long): ZonedDateTime =
        Instant.ofEpochMilli(epochMillis).atZone(zone)

    /**
     * Within the same scope the revision must be strictly higher, so 4 over 3 supersedes and 3
     * over 3 does not, while any scope change wins.
     */
    fun supersedes(previous: DeviceTimeSettings): Boolean =
        deviceScope.isNotBlank() && revision >= 0 &&
            (deviceScope != previous.deviceScope || revision > previous.revision)

    companion object {
        private val supportedZones = ZoneId.getAvailableZoneIds()

        fun fromWire(
            scope: String,
            revision: Long,
            timezone: String,
        ): DeviceTimeSettings? {
            if (scope.isBlank() || revision < 0 || timezone !in supportedZones) {
                return null
            }
            return DeviceTimeSettings(scope, revision, timezone)
        }
    }
}
