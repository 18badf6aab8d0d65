package app.tvinfo.core

import java.time.Instant
import java.time.OffsetDateTime

/**
 * Requires an explicit offset; a value without one throws DateTimeParseException.
 */
fun viewingInstant(value: String): Instant = OffsetDateTime.parse(value).toInstant()

fun scheduledViewerCategory(
    scheduled: RuleViewer?,
    declared: String?,
    adultScheduleAllowed: Boolean
): String = when {
    scheduled == null -> "UNCONFIRMED"
    // A declared category wins even over an ADULT schedule that is not allowed.
    declared != null -> declared
    scheduled.category == "ADULT" && !adultScheduleAllowed -> "UNCONFIRMED"
    else -> scheduled.category
}

// Suppression lasts until the prior rule ends, else until a projected adult viewer's end, never before wall.
fun adultSegmentSuppressionUntil(
    wall: Long?,
    priorRuleEnd: Long?,
    projected: RuleViewer?,
    home: Boolean = false
): Long = when {
    wall == null -> 0L
    home -> wall
    else -> maxOf(wall, priorRuleEnd ?: projected?.takeIf { it.category == "ADULT" }?.until ?: wall)
}
