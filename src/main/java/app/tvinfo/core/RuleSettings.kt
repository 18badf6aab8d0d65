package app.tvinfo.core

import kotlinx.serialization.Serializable

/**
 * Viewing limits in seconds, an optional [plan] and per-day allowances in
 * [dailyOverrides], keyed by day.
 */
@Serializable
data class RuleSettings(
    val dailySeconds: Long = 0L,
    val weeklySeconds: Long = 0L,
    val continuousSeconds: Long = 0L,
    val plan: ViewingPlan? = null,
    val dailyOverrides: Map<String, Long> = emptyMap(),
)
