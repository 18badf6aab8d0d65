/*
 * Flattens selected state fields into one JSON array string, so two states with equal
 * report-relevant fields yield identical strings. Fields come in a fixed order: the listed
 * top-level values, then usageCollection's state and serviceState, then three flags for positive
 * remaining times.
 */
package app.tvinfo.core

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// Serializes the report-relevant fields of the state into a compact JSON array string.
fun controlReportKey(state: JsonObject): String = buildJsonArray {
    // Array position identifies each field, so an absent key adds null instead of shortening the
    // array.
    listOf(
        "pinConfigured",
        "locked",
        "latched",
        "reason",
        "playbackControl",
        "currentApp",
        "usageAvailable",
        "clockTrusted",
        "screenInteractive",
        "dailyLimitSeconds",
        "todayChildQuotaActive",
        "weeklyLimitSeconds",
        "continuousLimitSeconds",
        "localDay",
        "appliedRevision",
        "appLockedCount",
        "reliefRevision",
        "reliefMode",
        "warningKind",
        "viewerEpoch",
        "viewerCategory",
        "viewerSource",
        "viewerExpiresAt",
    ).forEach { key -> add(state[key] ?: JsonNull) }
    val usageCollection = state["usageCollection"] as? JsonObject
    add(usageCollection?.get("state") ?: JsonNull)
    add(usageCollection?.get("serviceState") ?: JsonNull)
    // Only positivity is kept: 90 gives true, while a missing, null, non-integer or 0 value gives
    // false.
    listOf("overrideRemainingSeconds", "restRemainingSeconds", "reliefRemainingSeconds")
        .forEach { key -> add((state[key]?.jsonPrimitive?.longOrNull ?: 0L) > 0L) }
}.toString()
