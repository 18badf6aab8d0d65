/*
 * Serializable timed viewing window tied to a plan, version and viewer epoch, with a consistency
 * check.
 */
package app.tvinfo.core

import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class EarlyChildWindow(
    val id: String,
    val zone: String,
    val planId: String,
    val version: Long,
    val viewerEpoch: Long,
    val startsAt: String,
    val applyBefore: String,
    val endsAt: String,
    val fromHome: Boolean = false
) {
    fun valid(): Boolean =
        runCatching {
            // Any parse error or unknown zone name makes valid() return false instead of throwing.
            val start = viewingInstant(startsAt)
            val apply = viewingInstant(applyBefore)
            val end = viewingInstant(endsAt)
            val zoneID = ZoneId.of(zone)
            val startLocal = start.atZone(zoneID)
            // Apply must fall in (start, start+30s] and not past end; end stays within an hour of
            // start and before the next local midnight, so a 23:40 start must end by 00:00.
            id.isNotBlank() &&
                planId.isNotBlank() &&
                version >= 0L &&
                viewerEpoch >= 0L &&
                apply > start &&
                apply <= end &&
                apply <= start.plusSeconds(30L) &&
                end <= start.plusSeconds(3_600L) &&
                end <= startLocal.toLocalDate().plusDays(1L).atStartOfDay(startLocal.zone).toInstant()
        }.getOrDefault(false)
}
