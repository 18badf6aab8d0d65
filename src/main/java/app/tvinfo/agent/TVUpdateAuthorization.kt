/*
 * Gives a sixty-second window, counted on elapsedRealtime from afterVerifiedPin, during which
 * permits accepts only a candidate that sameArtifact matches to the stored one.
 */
package app.tvinfo.agent

import android.os.SystemClock
import app.tvinfo.core.TVUpdateCandidate

class TVUpdateAuthorization private constructor(
    val candidate: TVUpdateCandidate,
    private val expiresAt: Long,
) {
    fun permits(current: TVUpdateCandidate?): Boolean =
        SystemClock.elapsedRealtime() < expiresAt && candidate.sameArtifact(current)

    companion object {
        fun afterVerifiedPin(candidate: TVUpdateCandidate) = TVUpdateAuthorization(
            candidate = candidate,
            expiresAt = SystemClock.elapsedRealtime() + 60000L,
        )
    }
}
