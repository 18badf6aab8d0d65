package app.tvinfo.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from serialized data decode to empty values.
 */
@Serializable
data class PlanLedger(
    val day: String = "",
    val apps: Map<String, Long> = emptyMap(),
    val windows: Map<String, Long> = emptyMap(),
    val blockedApps: Set<String> = emptySet(),
    val rest: RestGate? = null,
    val blockedAppsDay: String = "",
)
