/*
 * Converts between the session model and JSON: appliedJSON writes a ViewerSession, always
 * including epoch, category and source and adding other fields only when set, while viewerCommand
 * reads a ViewerCommand from an incoming object.
 */
package app.tvinfo.agent

import app.tvinfo.core.ViewerCommand
import app.tvinfo.core.ViewerSession
import app.tvinfo.core.viewingInstant
import org.json.JSONObject
import java.time.Instant

fun ViewerSession.appliedJSON(): JSONObject = JSONObject()
    .put("epoch", epoch)
    .put("category", category)
    .put("source", source)
    .apply {
        if (preferencesRevision > 0) put("preferencesRevision", preferencesRevision)
        if (timezone.isNotEmpty()) put("timezone", timezone)
        if (sessionId.isNotEmpty()) put("sessionId", sessionId)
        if (commandId.isNotEmpty()) put("commandId", commandId)
        if (bootId.isNotEmpty()) put("bootId", bootId)
        // Times are cut to whole seconds, so 1_700_000_000_999 ms becomes 1_700_000_000_000 and is
        // written as ISO-8601 text; zero or negative times are left out.
        if (startedAt > 0) put("startedAt", Instant.ofEpochMilli(startedAt / 1_000 * 1_000).toString())
        if (expiresAt > 0) put("expiresAt", Instant.ofEpochMilli(expiresAt / 1_000 * 1_000).toString())
        if (startedElapsed > 0) put("startedElapsedMs", startedElapsed)
        if (endReason.isNotEmpty()) put("reason", endReason)
    }

/**
 * getString and getLong throw JSONException when commandId, revision, expectedEpoch or category is
 * absent; the other fields fall back to empty or zero.
 */
fun JSONObject.viewerCommand(): ViewerCommand {
    // Blank or missing timestamps map to 0.
    fun millis(key: String): Long =
        optString(key).takeIf { !it.isBlank() }?.let(::viewingInstant)?.toEpochMilli() ?: 0L

    return ViewerCommand(
        getString("commandId"),
        getLong("revision"),
        getLong("expectedEpoch"),
        getString("category"),
        optString("sessionId"),
        optString("targetSessionId"),
        optInt("durationSeconds"),
        millis("applyBefore"),
        millis("expiresAt"),
        millis("startsAt"),
        optString("timezone")
    )
}
