/*
 * Chooses which media session, by its index in the given list, should receive a reminder pause, or
 * returns only a reason code when no single session qualifies.
 */
package app.tvinfo.core

data class PlayerSelection(val index: Int? = null, val reason: String)

fun selectReminderPlayer(foreground: String?, sessions: List<PlayerSession>, idleSurface: Boolean = false, audioActive: Boolean = true): PlayerSelection {
    if (foreground == null) return PlayerSelection(null, "FOREGROUND_UNKNOWN_OR_USAGE_PERMISSION_REQUIRED")
    /**
     * With an idle surface and no audio, no pause is needed when every session is paused or
     * inactive, which also holds for an empty list.
     */
    if (idleSurface && !audioActive &&
        sessions.all { it.playback in setOf(SessionPlayback.PAUSED, SessionPlayback.INACTIVE) }
    ) return PlayerSelection(null, "PLAYER_PAUSE_NOT_NEEDED")
    /**
     * Indices are taken before filtering so the result points into the caller's list.
     */
    val fresh = sessions.withIndex().filter { it.value.packageName == foreground }
    if (idleSurface && fresh.isEmpty()) return PlayerSelection(null, "PLAYER_STATE_UNCONFIRMED")
    if (fresh.isEmpty()) return PlayerSelection(null, "PLAYER_SESSION_UNAVAILABLE")
    if (fresh.any { it.value.playback in setOf(SessionPlayback.UNKNOWN, SessionPlayback.TRANSITIONING) }) return PlayerSelection(null, "PLAYER_STATE_UNCONFIRMED")
    /**
     * Playing sessions win over paused ones, and exactly one target is required, so two playing
     * sessions give PLAYER_SESSION_AMBIGUOUS.
     */
    val targets = fresh.filter { it.value.playback == SessionPlayback.PLAYING }
        .ifEmpty { fresh.filter { it.value.playback == SessionPlayback.PAUSED } }
    return when (targets.size) {
        0 -> PlayerSelection(null, "PLAYER_NOT_PLAYING")
        1 -> PlayerSelection(targets.single().index, "PLAYER_SELECTED")
        else -> PlayerSelection(null, "PLAYER_SESSION_AMBIGUOUS")
    }
}
