package app.tvinfo.core

import java.time.Instant
import java.time.ZoneId

// The allowance runs until the next local midnight after the earliest trusted time, capped by serviceUntil.
fun LocalServiceTime.allowToday(
    boot: String,
    timezone: String,
    passwordRevision: Long,
): LocalDayAllowance? {
    val zone = ZoneId.of(timezone)
    // For example, an earliest time of 21:00 local gives the next local midnight.
    val today =
        earliestMillis
            ?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() }
            ?: return null
    val end = minOf(serviceUntil, today)
    if (end <= latestMillis) return null
    // Deadline is 22:00 latest, midnight end: elapsed plus 7,200,000 ms.
    return LocalDayAllowance(boot, deviceId, familyId, epoch, passwordRevision, timezone, elapsed + end - latestMillis, end)
}
