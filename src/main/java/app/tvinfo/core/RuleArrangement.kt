package app.tvinfo.core

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class RuleArrangement(
    val active: NamedRulePlan,
    val restore: NamedRulePlan? = null,
    val expiresAt: String? = null,
    val homeDate: String = "",
    val suppressedUntil: String? = null,
    val resumeRevision: Long = 0,
    val earlyChild: EarlyChildWindow? = null
) {
    /**
     * A null expiresAt passes; a present one must parse with an offset, else the arrangement is
     * invalid.
     */
    fun valid(): Boolean =
        (earlyChild == null || earlyChild.valid()) &&
            resumeRevision >= 0 && active.valid() && (restore == null || restore.valid()) &&
            expiresAt?.let { runCatching { viewingInstant(it) }.isSuccess } != false
    // Once expiresAt has passed, the restore plan applies if there is one.
    fun effective(wall: Long?): NamedRulePlan =
        if (wall != null && expiresAt != null &&
            wall >= viewingInstant(expiresAt).toEpochMilli()) restore ?: active else active
    // The early window only counts when it matches the zone and the effective plan's id and version,
    // the time lies within it, and, for home-only windows, the day is the home date.
    fun earlyAt(wall: Long?, zone: String): EarlyChildWindow? {
        if (wall == null) return null
        val window = earlyChild ?: return null
        val effective = effective(wall)
        // Start is inclusive and end exclusive, so back-to-back windows never both match at the
        // boundary.
        return window.takeIf { it.zone == zone && it.planId == effective.id &&
            it.version == effective.version &&
            wall >= viewingInstant(window.startsAt).toEpochMilli() &&
            wall < viewingInstant(window.endsAt).toEpochMilli() &&
            (!window.fromHome || home(wall, zone)) }
    }
    /**
     * Compares the ISO yyyy-MM-dd date of wall in zone; an unknown zone id throws.
     */
    fun home(wall: Long?, zone: String): Boolean =
        wall != null && homeDate == Instant.ofEpochMilli(wall).atZone(ZoneId.of(zone)).toLocalDate().toString()
}
