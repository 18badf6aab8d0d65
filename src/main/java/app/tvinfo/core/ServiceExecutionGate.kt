/*
 * Decides whether a managed service may run, from a server-issued ServiceEntitlement tied to a
 * boot identifier and a monotonic elapsed clock. New entitlements come in through accept, which
 * brings the current state up to date with recordUptime and advance, checks the new snapshot,
 * stores it and evaluates it again. The reason functions turn the stored state plus the caller's
 * boot and elapsed values into a status string, and the allowed functions test that string against
 * fixed sets. Each change returns a new copy, so callers must keep the returned gate.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

/**
 * anchorElapsed is the elapsed value at which snapshot.serverMillis holds, and
 * anchorReceivedElapsed is when the snapshot arrived; accept never sets the second below the
 * first.
 */
@Serializable
data class ServiceExecutionGate(
    val snapshot: ServiceEntitlement = ServiceEntitlement(),
    val anchorBoot: String = "",
    val anchorElapsed: Long = 0,
    val quiet: Boolean = false,
    val stoppedAtResumeRevision: Long = -1,
    val epoch: Long = 0,
    val quietReason: String = "",
    val stoppedServiceUntil: Long = 0,
    val anchorReceivedElapsed: Long = -1,
    val offlineExpiry: OfflineExpiryCheckpoint? = null,
) {
    /**
     * An otherwise ACTIVE gate also fails once the lease window, measured from the anchor, has run
     * out.
     */
    fun reason(boot: String, elapsed: Long): String {
        val local = localReason(boot, elapsed)
        if (local != "ACTIVE") return local
        if (elapsed - anchorElapsed >= snapshot.leaseUntil - snapshot.serverMillis) return "LEASE_EXPIRED"
        return "ACTIVE"
    }

    /**
     * The checks run in priority order, so an unavailable snapshot reports its own state before
     * any time check.
     */
    fun localReason(boot: String, elapsed: Long): String {
        if (!snapshot.managed) return "LEGACY"
        if (!snapshot.available) return snapshot.state
        if (!snapshot.enabled) return "RESUME_REQUIRED"
        if (snapshot.serviceUntil <= snapshot.serverMillis) return "EXPIRED"
        // A stop latched as EXPIRED stays expired while the server keeps sending the same
        // serviceUntil.
        if (quietReason == "EXPIRED" && stoppedServiceUntil == snapshot.serviceUntil) return "EXPIRED"
        val trustedAnchor = maxOf(anchorElapsed, anchorReceivedElapsed)
        // A different boot, or an elapsed value behind either anchor, means the clock can't be
        // measured against the anchor.
        if (boot != anchorBoot || elapsed < trustedAnchor) return "TIME_UNTRUSTED"
        // Example: with serverMillis 1000, serviceUntil 61000 and anchorElapsed 5000, elapsed
        // 65000 has used the full 60000 ms, so the result is EXPIRED.
        if (elapsed - anchorElapsed >= snapshot.serviceUntil - snapshot.serverMillis) return "EXPIRED"
        return if (quiet) "RESUME_REQUIRED" else "ACTIVE"
    }

    /**
     * Only TIME_UNTRUSTED on a complete, enabled snapshot is refined here; every other result
     * passes through unchanged.
     */
    fun protectionReason(boot: String, elapsed: Long): String {
        val local = localReason(boot, elapsed)
        if (local != "TIME_UNTRUSTED" ||
            !snapshot.available || !snapshot.enabled || snapshot.deviceId.isEmpty() ||
            snapshot.familyId.isEmpty() || snapshot.serverMillis <= 0
        ) return local
        if (quiet) return "RESUME_REQUIRED"
        val offline = offlineExpiry
        // The checkpoint counts only if it was written in this boot; otherwise the last server
        // time is the lower bound.
        val lower = (offline?.takeIf { it.boot == boot }
            ?.lowerAt(boot, elapsed, offline.verifiedBoot)
            ?: snapshot.serverMillis)
        // Running offline after a reboot is tolerated until that lower bound reaches serviceUntil.
        return if (lower >= snapshot.serviceUntil) {
            "EXPIRED"
        } else {
            "OFFLINE_REBOOT"
        }
    }

    /**
     * Looser than allowed, because it accepts OFFLINE_REBOOT and ignores the lease.
     */
    fun localAllowed(boot: String, elapsed: Long): Boolean = protectionReason(boot, elapsed) in
            setOf("ACTIVE", "LEGACY", "OFFLINE_REBOOT")
    /**
     * Ignores the lease but, unlike localAllowed, refuses when time is untrusted.
     */
    fun localActionsAllowed(boot: String, elapsed: Long) = localReason(boot, elapsed) in setOf("ACTIVE", "LEGACY")

    fun recordUptime(boot: String, elapsed: Long, verifiedBoot: Boolean): ServiceExecutionGate {
        if (!snapshot.managed || !snapshot.available || !snapshot.enabled || quiet || snapshot.serverMillis <= 0) {
            return this
        }
        val previous = offlineExpiry
        // Within the same boot the checkpoint is refreshed at most every 10 seconds.
        if (previous?.boot == boot && elapsed - previous.elapsed < 10_000) return this
        val earliest = localTime(boot, elapsed)?.earliestMillis ?: snapshot.serverMillis
        // Taking the max keeps the stored bound from moving backward.
        val next = maxOf(earliest, previous?.lowerAt(boot, elapsed, verifiedBoot) ?: earliest)
        return copy(offlineExpiry = OfflineExpiryCheckpoint(boot, elapsed, next, verifiedBoot))
    }

    /**
     * Returns null unless the gate is ACTIVE. The floor counts from the later receive time, so it
     * is never above authoritative. Example: serverMillis 1000, anchor 5000, received 5200 and
     * elapsed 8000 give 4000 and 3800.
     */
    fun localTime(boot: String, elapsed: Long): LocalServiceTime? {
        if (localReason(boot, elapsed) != "ACTIVE") return null
        val authoritative = snapshot.serverMillis + (elapsed - anchorElapsed)
        val authoritativeFloor = anchorReceivedElapsed.takeIf { it >= anchorElapsed }?.let {
            snapshot.serverMillis + (elapsed - it)
        }
        return LocalServiceTime(
            snapshot.deviceId,
            snapshot.familyId,
            epoch,
            elapsed,
            authoritativeFloor,
            authoritative,
            snapshot.serviceUntil
        )
    }

    /**
     * The strictest check, because it also requires the lease to be current.
     */
    fun allowed(boot: String, elapsed: Long): Boolean = reason(boot, elapsed) in setOf("ACTIVE", "LEGACY")

    fun advance(boot: String, elapsed: Long): ServiceExecutionGate {
        if (!snapshot.managed || quiet) return this
        val expired = protectionReason(boot, elapsed)
        // Only EXPIRED, RESUME_REQUIRED or an unavailable state stop the gate.
        return if (expired in setOf("ACTIVE", "TIME_UNTRUSTED", "OFFLINE_REBOOT")) this else stop(expired)
    }

    private fun stop(why: String): ServiceExecutionGate {
        // A stop for another named reason is kept; only an empty or EXPIRED reason is overwritten.
        if (quiet && quietReason.isNotEmpty() && quietReason != "EXPIRED") return this
        // epoch rises only on the change from running to quiet, and stoppedServiceUntil latches
        // the end of the first expired cycle.
        return copy(
            quiet = true,
            stoppedAtResumeRevision = maxOf(stoppedAtResumeRevision, snapshot.resumeRevision),
            epoch = epoch + if (quiet) 0 else 1,
            quietReason = why,
            stoppedServiceUntil =
            if (why == "EXPIRED" && stoppedServiceUntil == 0L) snapshot.serviceUntil else stoppedServiceUntil,
        )
    }

    fun accept(
        next: ServiceEntitlement,
        boot: String,
        elapsed: Long,
        trustedAnchorElapsed: Long = elapsed,
        verifiedBoot: Boolean = false
    ): ServiceExecutionGate {
        // Once a device id is known, an unmanaged entitlement is ignored.
        if (snapshot.managed && snapshot.deviceId.isNotEmpty() && !next.managed) return this
        // The family and device must match, issuedSequence must strictly increase, and server time
        // and resumeRevision must not go back.
        if (snapshot.deviceId.isNotEmpty() &&
            (
                    next.familyId != snapshot.familyId ||
                            next.deviceId != snapshot.deviceId ||
                            next.issuedSequence <= snapshot.issuedSequence ||
                            next.serverMillis < snapshot.serverMillis ||
                            next.resumeRevision < snapshot.resumeRevision
                    )
        ) return this
        // Throws IllegalArgumentException if the anchor is negative or later than elapsed.
        require(trustedAnchorElapsed in 0..elapsed)
        val previous = recordUptime(boot, elapsed, verifiedBoot).advance(boot, elapsed)
        // A new server time at or past the old serviceUntil marks the old cycle expired, even when
        // next extends it.
        val previousExpired = previous.snapshot.managed && previous.snapshot.available &&
                previous.snapshot.enabled && next.serverMillis >= previous.snapshot.serviceUntil
        val withMonotonicExpiry = if (previousExpired) previous.stop("EXPIRED") else previous
        // Example: serverMillis 1000 and leaseUntil 31000 leave 30000 ms; elapsed 12000 against an
        // anchor of 10000 has used 2000, so next is active.
        val active = next.available && next.enabled &&
                minOf(next.serviceUntil, next.leaseUntil) - next.serverMillis > elapsed - trustedAnchorElapsed
        // A gate quiet with no reason may resume on the same revision if next doesn't extend
        // serviceUntil and is still before the old end.
        val restoredAfterExpiry = withMonotonicExpiry.quiet && withMonotonicExpiry.quietReason.isEmpty() &&
                withMonotonicExpiry.snapshot.available && withMonotonicExpiry.snapshot.enabled &&
                next.resumeRevision == withMonotonicExpiry.snapshot.resumeRevision &&
                next.serviceUntil <= withMonotonicExpiry.snapshot.serviceUntil &&
                next.serverMillis < withMonotonicExpiry.snapshot.serviceUntil
        // True when nothing is latched, or when next's coverage starts no later than the latched
        // end and reaches it.
        val stoppedCycleStartsAfterExpiry = withMonotonicExpiry.stoppedServiceUntil == 0L ||
                (next.coverageStartMillis <= withMonotonicExpiry.stoppedServiceUntil &&
                        next.serviceUntil >= withMonotonicExpiry.stoppedServiceUntil)
        // Ends an expiry stop without a new resume revision when next carries continuity version 1
        // and its coverage start, activation and server times are in order.
        val continuityResume =
            withMonotonicExpiry.quiet &&
                    withMonotonicExpiry.quietReason == "EXPIRED" &&
                    next.continuityVersion == 1 &&
                    next.coverageStartMillis > 0 &&
                    next.activationMillis > 0 &&
                    next.coverageStartMillis <= next.activationMillis &&
                    next.activationMillis <= next.serverMillis &&
                    next.resumeRevision == withMonotonicExpiry.snapshot.resumeRevision &&
                    stoppedCycleStartsAfterExpiry
        val cleanResume = active && (
                next.resumeRevision > withMonotonicExpiry.stoppedAtResumeRevision ||
                        restoredAfterExpiry || continuityResume
                )
        // The lower bound carries forward, so a new entitlement can't lower it.
        val offline =
            if (next.managed && next.available && next.enabled && next.serverMillis > 0) {
                OfflineExpiryCheckpoint(
                    boot,
                    elapsed,
                    maxOf(
                        next.serverMillis,
                        withMonotonicExpiry.offlineExpiry?.lowerAt(boot, elapsed, verifiedBoot) ?: next.serverMillis
                    ),
                    verifiedBoot
                )
            } else {
                null
            }
        // epoch rises when the resume revision changes or a quiet gate resumes. The final advance
        // stops the gate at once if the new snapshot has already expired.
        return withMonotonicExpiry.copy(
            snapshot = next,
            anchorBoot = boot,
            anchorElapsed = trustedAnchorElapsed,
            quiet = if (withMonotonicExpiry.quiet) !cleanResume else !next.enabled,
            stoppedAtResumeRevision = when {
                // A gate that is disabled or unavailable must see a higher revision before it can
                // resume.
                !next.available || !next.enabled -> maxOf(withMonotonicExpiry.stoppedAtResumeRevision, next.resumeRevision)
                cleanResume -> -1
                else -> withMonotonicExpiry.stoppedAtResumeRevision
            },
            epoch = withMonotonicExpiry.epoch + if (
                withMonotonicExpiry.snapshot.resumeRevision != next.resumeRevision ||
                (withMonotonicExpiry.quiet && cleanResume)
            ) 1 else 0,
            quietReason = when {
                !next.available -> next.state.ifBlank { "UNAVAILABLE" }
                !next.enabled -> "RESUME_REQUIRED"
                cleanResume -> ""
                // A quiet state with no reason that is not restored gets the reason LEGACY_STOP.
                withMonotonicExpiry.quiet && withMonotonicExpiry.quietReason.isEmpty() && !restoredAfterExpiry -> "LEGACY_STOP"
                else -> withMonotonicExpiry.quietReason
            },
            stoppedServiceUntil = if (cleanResume) 0 else withMonotonicExpiry.stoppedServiceUntil,
            anchorReceivedElapsed = elapsed,
            offlineExpiry = offline,
        ).advance(boot, elapsed)
    }

}
