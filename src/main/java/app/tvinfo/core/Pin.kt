/*
 * Computes PIN lockout: every fifth failure sets a deadline in elapsed time tied to a boot id,
 * pinCooldown reports time left, and a latch override lasts up to an hour in one boot.
 */
package app.tvinfo.core

fun pinCooldown(record: PinRecord, boot: String, elapsed: Long): PinCooldown {
    require(elapsed >= 0)
    if (record.failures < 5) return PinCooldown(record, 0)
    // Delay doubles every five failures from 30 s: 5 gives 30 000, 10 gives 60 000, and 25 or more
    // is capped at 300 000.
    val milliseconds = (30_000L shl (record.failures / 5 - 1).coerceIn(0, 4))
        .coerceAtMost(300_000)
    // A deadline from another boot, or a negative one, restarts the full delay in this boot.
    val next = if (record.cooldownBoot == boot && record.cooldownUntilElapsed >= 0) record else record.copy(
        cooldownBoot = boot,
        cooldownUntilElapsed = elapsed + milliseconds,
    )
    return PinCooldown(next, (next.cooldownUntilElapsed - elapsed).coerceAtLeast(0))
}

fun pinFailed(record: PinRecord, boot: String, elapsed: Long): PinRecord {
    val failures = (record.failures + 1).coerceAtMost(1_000)
    val withCount = record.copy(failures = failures)
    // Only every fifth failure sets a new deadline, in this boot; the others just count and keep the
    // deadline's boot.
    if (failures % 5 != 0) return withCount
    val milliseconds = (30_000L shl (failures / 5 - 1).coerceIn(0, 4)).coerceAtMost(300_000)
    return withCount.copy(cooldownBoot = boot, cooldownUntilElapsed = elapsed + milliseconds)
}

/**
 * An override counts only in its own boot.
 */
fun ControlLatch.enforced(boot: String, elapsed: Long): Boolean =
    locked && (overrideBoot != boot || elapsed >= overrideUntilElapsed)

fun ControlLatch.allowTemporarily(
    adminVerified: Boolean,
    boot: String,
    elapsed: Long,
    minutes: Int,
): ControlLatch {
    require(adminVerified) { "LOCAL_PIN_REQUIRED" }
    require(minutes in 1..60)
    return copy(overrideBoot = boot, overrideUntilElapsed = elapsed + minutes * 60_000L)
}
