/*
 * Breaks a second count into hour, minute and second parts, with negative counts clamped to zero.
 */
package app.tvinfo.core

fun durationParts(seconds: Long, showSeconds: Boolean = true): List<DurationPart> {
    val clamped = seconds.coerceAtLeast(0)
    return buildList {
        if (clamped >= 3_600) {
            add(DurationPart(clamped / 3_600, DurationUnit.HOURS))
        }
        val minuteSeconds = clamped % 3_600
        if (minuteSeconds >= 60) {
            add(DurationPart(minuteSeconds / 60, DurationUnit.MINUTES))
        }
        // Seconds show when nonzero and enabled, or when below one minute: 3660 gives 1 h 1 min,
        // and 0 gives 0 s.
        if (showSeconds && clamped % 60 > 0 || clamped < 60) {
            add(DurationPart(clamped % 60, DurationUnit.SECONDS))
        }
    }
}
