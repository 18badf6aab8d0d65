/*
 * Classifies one usage sample into a decision with managed and known flags, a reason and a
 * playback-evidence string. It checks permission, screen state, app type and enforcement in turn,
 * and only then falls through to foreground-app tracking.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class UsageObservation(
    val reason: String,
    val playbackEvidence: String,
    val enforcementActive: Boolean? = null,
)

fun observeUsage(
    permission: Boolean,
    interactive: Boolean,
    nonViewingApp: Boolean,
    appKnown: Boolean,
    enforced: Boolean,
    playing: Boolean?,
): UsageSampleDecision {
    /**
     * Playback evidence counts only when the app is known; otherwise it is null, meaning
     * unavailable.
     */
    val evidence = playing.takeIf { appKnown }
    fun result(managed: Boolean, known: Boolean, reason: String, playback: String = "NOT_APPLICABLE") =
        UsageSampleDecision(managed, known, UsageObservation(reason, playback, enforced))
    if (!permission) return result(false, false, "USAGE_PERMISSION_MISSING")
    if (!interactive) return result(false, true, "STANDBY")
    if (nonViewingApp) return result(false, true, "NON_VIEWING_APP")
    /**
     * While enforced, only confirmed playback passes through; confirmed non-playback is a known
     * pause, and missing evidence leaves the sample unknown.
     */
    if (enforced && evidence != true) {
        return if (evidence == false) result(false, true, "ENFORCED_PAUSE", "NOT_PLAYING")
        else result(false, false, "ENFORCEMENT_UNVERIFIED", "UNAVAILABLE")
    }
    return result(
        true, appKnown,
        if (appKnown) "FOREGROUND_APP" else "APP_IDENTITY_UNAVAILABLE",
        when (evidence) { true -> "PLAYING"; false -> "NOT_PLAYING"; null -> "UNAVAILABLE" },
    )
}
