/*
 * Checks delivery commands against server time and payload rules, picks a recovery action for each
 * delivery stage, and recognises expired pairing replies. gate returns at its first failed check,
 * so a malformed command that has also expired reports EXPIRED.
 */
package app.tvinfo.core

import java.time.Instant
import java.util.UUID

import kotlinx.serialization.json.Json

/**
 * Ignores unknown keys, writes default values and omits null fields.
 */
val protocolJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
/** Returns the gate result for one delivery command. */
fun gate(command: Command, serverNowMs: Long?): GateResult {
    // Without server time the deadline cannot be judged, so no other check runs.
    if (serverNowMs == null) return GateResult.TIME_UNTRUSTED
    val startExpiryMs = runCatching { Instant.parse(command.startBefore).toEpochMilli() }
        .getOrNull() ?: return GateResult.INVALID_PAYLOAD
    // Equal times count as expired, e.g. now 1000 with expiry 1000.
    if (serverNowMs >= startExpiryMs) return GateResult.EXPIRED
    val request = command.request
    if (request.content.kind !in listOf("TEXT", "IMAGE", "AUDIO", "COMPOSITE") || request.presentation.mode !in listOf("BANNER", "PAUSE_REMINDER")) return GateResult.UNSUPPORTED
    // Read-aloud content must not carry audio and needs one of the listed locales.
    if (request.content.readAloud && (request.content.hasAudio() || request.content.speechLocale !in listOf("zh-Hans", "zh-Hant", "en", "ko", "ja"))) return GateResult.INVALID_PAYLOAD
    if (!request.content.readAloud && request.content.speechLocale.isNotEmpty()) return GateResult.INVALID_PAYLOAD
    val message = request.content.message()
    // COMPOSITE carries media only in its parts, with no asset fields or fallback text, while
    // other kinds must leave image and audio null; every part needs version 1 and an id that
    // parses as a UUID.
    val validMedia = (if (request.content.kind == "COMPOSITE") {
        request.content.assetId.isEmpty() && request.content.assetVersion == 0 &&
            request.content.fallbackText.isEmpty() && request.content.mediaParts().isNotEmpty()
    } else {
        request.content.image == null && request.content.audio == null
    }) && request.content.mediaParts().all { (_, reference) ->
        reference.assetVersion == 1 && runCatching { UUID.fromString(reference.assetId) }.isSuccess
    }
    // Length counts code points, so a surrogate pair uses only one of the 500.
    if (!validMedia || message.isBlank() || message.codePointCount(0, message.length) > 500 ||
        request.presentation.displaySeconds !in 5..90 ||
        command.request.startTtlSeconds !in 30..120
    ) return GateResult.INVALID_PAYLOAD
    return GateResult.READY
}
/** Chooses the recovery action for a delivery stage. */
fun recover(stage: String): RecoveryAction = when (stage) {
    "RECEIVED" -> RecoveryAction.RECHECK_DEADLINE
    "INTENT", "DISPLAYED", "PLAYBACK_STARTED", "PLAYBACK_COMPLETED", "DEGRADED" ->
        RecoveryAction.REPORT_UNKNOWN
    else -> RecoveryAction.IGNORE_TERMINAL
}
/** True when status 410 carries the PAIRING_EXPIRED code. */
fun pairingConfirmationExpired(status: Int, code: String): Boolean =
    status == 410 && code == "PAIRING_EXPIRED"
