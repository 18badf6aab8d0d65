/*
 * Stores a serializable viewing-relief grant and moves it between phases such as APPLIED, EXPIRED,
 * REJECTED and RESTORED. The deadline is kept twice: as an elapsed-clock value tied to one boot,
 * and as a trusted wall-clock time.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class ViewingRelief(
    val grantId: String = "",
    val revision: Long = 0,
    val deviceScope: String = "",
    val mode: String = "NONE",
    val phase: String = "NONE",
    val bootId: String = "",
    val untilElapsed: Long = 0,
    val expiresAt: Long = 0,
) {
    // Remaining whole seconds (rounded up); the elapsed-clock deadline is only trusted within the same boot.
    fun remaining(boot: String, elapsed: Long, trustedNow: Long?): Long {
        if (phase != "APPLIED") return 0
        val durable = trustedNow?.let { maxOf(expiresAt - it, 0) }
        val ms = if (boot == bootId) minOf(maxOf(untilElapsed - elapsed, 0L), durable ?: Long.MAX_VALUE)
        else durable ?: 0L
        // Rounds up, so 1500 ms left gives 2 seconds.
        return (ms + 999) / 1000
    }
    /**
     * Expires only when time can be judged, meaning the same boot or a known trusted time;
     * otherwise the grant stays APPLIED.
     */
    fun advance(boot: String, elapsed: Long, trustedNow: Long?): ViewingRelief =
        if (phase == "APPLIED" && (boot == bootId || trustedNow != null) && remaining(boot, elapsed, trustedNow) == 0L)
            copy(phase = "EXPIRED") else this
    fun apply(
        id: String, rev: Long, scope: String, nextMode: String, seconds: Int,
        applyBefore: Long, notAfter: Long, boot: String, elapsed: Long, trustedNow: Long?,
    ): ViewingRelief {
        // A same-scope grant whose revision is not newer is ignored, so replays change nothing.
        if (scope == deviceScope && rev <= revision) return this
        require(rev > 0 && nextMode in listOf("NONE", "TEMPORARY", "TODAY"))
        require(if (nextMode == "TEMPORARY") seconds in 1..86400 else seconds == 0)
        if (nextMode == "NONE") return ViewingRelief(id, rev, scope, phase = "RESTORED")
        if (trustedNow == null || trustedNow >= applyBefore || trustedNow >= notAfter)
            return ViewingRelief(id, rev, scope, nextMode, "REJECTED")
        // For example, trustedNow 1000, 60 seconds and notAfter 50000 give min(61000, 50000) =
        // 50000.
        val applyUntil = if (nextMode == "TODAY") notAfter else minOf(trustedNow + seconds * 1000L, notAfter)
        // The elapsed deadline is offset by the same span as the wall-clock one.
        return ViewingRelief(id, rev, scope, nextMode, "APPLIED", boot, elapsed + applyUntil - trustedNow, applyUntil)
    }
}
