/*
 * Holds a serializable viewing plan made of time budgets and weekly slots. valid() checks ranges
 * and checks that no two slots share a minute of the 10,080-minute week. budget() picks the daily
 * limit for the weekday of an instant in the given zone. viewerAt() finds the slot category in
 * force at an instant and the instant when that answer next changes.
 */
package app.tvinfo.core

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class NamedRulePlan(
    val id: String,
    val name: String,
    val version: Long,
    val settings: RuleSettings,
    val slots: List<ViewerSlot> = emptyList(),
    val adultAuthorized: Boolean = false,
    val requireTvPin: Boolean = true,
    val adultDurationSeconds: Int = 7200,
    val sourceId: String = "",
    val sourceVersion: Long = 0,
    val childWindowLink: ChildWindowLink? = null
) {
    fun valid(): Boolean {
        if (childWindowLinkProblem() != null || id.isBlank() || name.isBlank()) return false
        if (name.codePointCount(0, name.length) > 20) return false
        if (settings.dailySeconds !in 0..86_400 || settings.weeklySeconds !in 0..604_800) return false
        // A value of zero is accepted even though it falls outside the 60..14,400 range.
        if (settings.continuousSeconds != 0L && settings.continuousSeconds !in 60..14_400) return false
        if (settings.plan?.valid() == false) return false
        // Override keys must parse to weekday numbers 1 through 7; a key that is not a number
        // parses to null, which is out of range.
        if (settings.dailyOverrides.any { (key, seconds) -> key.toIntOrNull() !in 1..7 || seconds !in 0..86_400 }) return false
        if (slots.size > 56) return false
        // Every minute of the week may be covered by at most one slot.
        val occupied = mutableSetOf<Int>()
        slots.forEach { slot ->
            if (
                slot.weekday !in 1..7 || slot.startMinute !in 0..<1440 ||
                slot.endMinute !in 0..1440 || slot.startMinute == slot.endMinute ||
                slot.category !in listOf("ADULT", "CHILD", "SHARED")
            ) return false
            // A slot whose end is not after its start wraps past midnight; for example, start 1380
            // and end 60 gives 1440 - 1380 + 60 = 120 minutes.
            val duration = if (slot.endMinute > slot.startMinute) slot.endMinute - slot.startMinute
            else 1440 - slot.startMinute + slot.endMinute
            repeat(duration) { offset ->
                val week = ((slot.weekday - 1) * 1440 + slot.startMinute + offset) % 10_080
                if (!occupied.add(week)) return false
            }
        }
        return true
    }

    fun budget(wall: Long?, zone: String): LocalBudget {
        // Weekday values run from 1 for Monday to 7 for Sunday, matching the override keys; a null
        // wall skips overrides and uses the base daily limit.
        val day = wall?.let { Instant.ofEpochMilli(it).atZone(ZoneId.of(zone)).dayOfWeek.value.toString() }
        val override = day?.let { settings.dailyOverrides[it] }
        return LocalBudget(
            dailySeconds = override ?: settings.dailySeconds,
            weeklySeconds = settings.weeklySeconds,
            continuousSeconds = settings.continuousSeconds,
            restSeconds = settings.plan?.restSeconds ?: 300,
            plan = settings.plan
        )
    }

    fun viewerAt(wall: Long, zone: String): RuleViewer {
        val local = Instant.ofEpochMilli(wall).atZone(ZoneId.of(zone))
        val today = local.toLocalDate()
        // If no slot starts or ends sooner, the answer holds until the next local midnight.
        val defaultEnd = today.plusDays(1).atStartOfDay(local.zone).toInstant().toEpochMilli()
        var next = defaultEnd
        var current = "UNCONFIRMED"
        slots.forEach { slot ->
            for (delta in -1..0) {
                val date = today.plusDays(delta.toLong())
                if (date.dayOfWeek.value == slot.weekday) {
                    val start = date.atStartOfDay(local.zone)
                        .withHour(slot.startMinute / 60)
                        .withMinute(slot.startMinute % 60)
                        .toInstant().toEpochMilli()
                    val endDate = if (slot.endMinute <= slot.startMinute) date.plusDays(1) else date
                    val end = if (slot.endMinute == 1440) {
                        endDate.plusDays(1).atStartOfDay(local.zone).toInstant().toEpochMilli()
                    } else {
                        endDate.atStartOfDay(local.zone)
                            .withHour(slot.endMinute / 60)
                            .withMinute(slot.endMinute % 60)
                            .toInstant().toEpochMilli()
                    }
                    val startLocal = Instant.ofEpochMilli(start).atZone(local.zone)
                    val endLocal = Instant.ofEpochMilli(end).atZone(local.zone)
                    // Skip occurrences whose local times shift, e.g. across a DST gap.
                    if (
                        startLocal.hour * 60 + startLocal.minute != slot.startMinute ||
                        endLocal.hour * 60 + endLocal.minute != slot.endMinute % 1440
                    ) continue
                    // This keeps the earliest upcoming start seen so far.
                    if (start > wall && start < next) next = start
                    if (wall >= start && wall < end) {
                        current = slot.category
                        // Inside a slot, the next change is that slot's end.
                        next = end
                    }
                }
            }
        }
        // An adult slot without authorization is reported as UNCONFIRMED, while next still points
        // at the slot's end.
        if (current == "ADULT" && !adultAuthorized) current = "UNCONFIRMED"
        return RuleViewer(current, next)
    }
}
