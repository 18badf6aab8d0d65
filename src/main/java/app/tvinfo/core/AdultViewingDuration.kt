package app.tvinfo.core

/**
 * Viewing duration presets (in seconds) and clamped minute adjustment
 * between 15 minutes and 24 hours.
 */
object AdultViewingDuration {
    val presets: List<Int> = listOf(1800, 3600, 7200, 14400)

    fun adjustMinutes(current: Int, delta: Int): Int {
        // Result is kept within 15..1440 minutes, e.g. 1430 + 30 gives 1440.
        return (current + delta).coerceIn(15, 1440)
    }
}
