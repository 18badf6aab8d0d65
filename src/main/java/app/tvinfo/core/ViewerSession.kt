/*
 * Tracks one device's viewing mode as an immutable state machine in which every transition returns
 * a copy. apply checks parent commands by revision and epoch. It then switches category, opens a
 * timed ADULT session, or stores a future ADULT command as an appointment. advance later activates
 * or drops that appointment, and ends an ADULT session on lock, restart, expiry or long standby.
 * finish is the shared exit that bumps epoch and clears session fields. startWithPin and
 * startLocally open ADULT sessions from the device itself. Deadlines are kept on both the elapsed
 * clock and the wall clock, so a session on the same boot can be judged without trusted time.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class ViewerSession(
    val deviceScope: String = "",
    val epoch: Long = 0,
    val handledRevision: Long = 0,
    val category: String = "UNCONFIRMED",
    val source: String = "DEFAULT",
    val sessionId: String = "",
    val commandId: String = "",
    val bootId: String = "",
    val startedElapsed: Long = 0,
    val startedAt: Long = 0,
    val deadlineElapsed: Long = 0,
    val expiresAt: Long = 0,
    val standbySince: Long = -1,
    val endReason: String = "",
    val lastObservedAt: Long = 0,
    val timezone: String = "",
    val appointment: ViewerAppointment? = null,
    val appointmentFailure: String = "",
    val preferencesRevision: Long = 0
) {
    val adult: Boolean get() = category == "ADULT"

    /**
     * UNCONFIRMED and SHARED count as child viewing here; only ADULT is excluded.
     */
    fun childWatching(watching: Boolean) = watching && category != "ADULT"

    /**
     * Rounds the remaining milliseconds up to whole seconds, so 1 ms left gives 1 and 1001 ms
     * gives 2. It returns zero outside ADULT or on a different boot id.
     */
    fun remaining(boot: String, elapsed: Long): Long =
        if (category != "ADULT" || boot != bootId) 0
        else ((deadlineElapsed - elapsed).coerceAtLeast(0) + 999) / 1000

    /**
     * Checks any appointment first, then the end conditions of an ADULT session. trustedNow may be
     * null, in which case wall time is projected from elapsed time.
     */
    fun advance(
        boot: String,
        elapsed: Long,
        trustedNow: Long?,
        interactive: Boolean,
        manualLocked: Boolean,
        startNotBefore: Long? = trustedNow
    ): ViewerSession {
        appointment?.let { reservation ->
            val command = reservation.command
            // Without a start bound, the start is projected from the acceptance wall time plus the
            // elapsed time since acceptance. For example, acceptance at wall 10_000 and elapsed
            // 500, with elapsed now 2_500, gives 12_000. A backward elapsed clock adds zero.
            val effectiveStart = startNotBefore
                ?: (reservation.acceptedWall + (elapsed - reservation.acceptedElapsed).coerceAtLeast(0))
            val effectiveNow = trustedNow ?: effectiveStart
            // The checks run in order and the first match names the failure, so a restart outranks
            // every other reason.
            val invalid = when {
                boot != reservation.bootId -> "DEVICE_RESTARTED"
                reservation.startClockVersion < 1 -> "CLOCK_UNTRUSTED"
                manualLocked -> "MANUAL_LOCK"
                epoch != command.expectedEpoch -> "MODE_CHANGED"
                elapsed < reservation.acceptedElapsed -> "CLOCK_UNTRUSTED"
                effectiveNow >= command.applyBefore -> "SCHEDULE_MISSED"
                // If the TV is not interactive when the start arrives, the appointment is dropped
                // rather than kept waiting.
                effectiveStart >= command.startsAt && !interactive -> "TV_NOT_ACTIVE"
                else -> ""
            }
            // An invalid appointment is removed and its reason kept in appointmentFailure; the
            // session itself is left as it was.
            if (invalid.isNotEmpty()) return copy(appointment = null, appointmentFailure = invalid)
            if (effectiveStart >= command.startsAt) {
                // Lowering handledRevision by one lets apply accept the same command again,
                // because apply rejects any revision not above handledRevision. Any failure reason
                // from apply is then copied into appointmentFailure.
                val activated = copy(handledRevision = command.revision - 1, appointment = null)
                    .apply(command, boot, elapsed, effectiveNow, manualLocked, effectiveStart)
                return activated.session.copy(
                    appointmentFailure = if (activated.applied) "" else activated.reason
                )
            }
        }
        if (category != "ADULT") return this
        // Interactive use clears the standby mark. Otherwise the first non-interactive call
        // records the current elapsed time, and later calls keep that value.
        val standbyStart = if (interactive) -1L else standbySince.takeIf { it >= 0 } ?: elapsed
        val reason = when {
            manualLocked -> "MANUAL_LOCK"
            boot != bootId -> "DEVICE_RESTARTED"
            // Either clock can end the session: the elapsed deadline, or trusted wall time at or
            // past expiresAt.
            elapsed >= deadlineElapsed || (trustedNow != null && trustedNow >= expiresAt) -> "EXPIRED"
            // The stored standby start decides; five minutes in standby end the session.
            standbySince >= 0 && elapsed - standbySince >= 300_000 -> "STANDBY"
            else -> ""
        }
        // On the same boot, wall time is trustedNow or is projected from the start. After a
        // restart the elapsed clock no longer matches, so the last observed wall time is used, or
        // the start if none was observed.
        val wallNow = if (boot == bootId) {
            trustedNow ?: (startedAt + (elapsed - startedElapsed).coerceAtLeast(0))
        } else lastObservedAt.takeIf { it > 0 } ?: startedAt
        // An expired session is recorded as ending no later than expiresAt; for example, wall
        // 20_000 with expiresAt 18_000 ends at 18_000.
        val effectiveNow = if (reason == "EXPIRED") minOf(wallNow, expiresAt) else wallNow
        // While the session runs, lastObservedAt only moves forward.
        return if (reason.isEmpty()) copy(standbySince = standbyStart, lastObservedAt = maxOf(lastObservedAt, wallNow))
        else finish("UNCONFIRMED", "DEFAULT", boot, elapsed, effectiveNow, reason)
    }

    /**
     * Ends the session and sets epoch past both the local and the server epoch. For example, local
     * 4 and server 7 give 8, and the bump made inside finish is replaced. handledRevision never
     * decreases, and negative inputs make require throw.
     */
    fun recoverReportChain(
        serverEpoch: Long,
        revision: Long,
        boot: String,
        elapsed: Long,
        wall: Long
    ): ViewerSession {
        require(serverEpoch >= 0 && revision >= 0)
        return finish("UNCONFIRMED", "DEFAULT", boot, elapsed, wall, "REPORT_RECOVERY").copy(
            epoch = maxOf(epoch, serverEpoch) + 1,
            handledRevision = maxOf(handledRevision, revision)
        )
    }

    /**
     * Serves as the shared exit to a non-ADULT state, and require rejects ADULT here. Bumping
     * epoch makes commands built against the old epoch fail with MODE_CHANGED, since sessionId is
     * cleared too. handledRevision and timezone are kept.
     */
    fun finish(
        category: String,
        source: String,
        boot: String,
        elapsed: Long,
        wall: Long,
        reason: String
    ): ViewerSession {
        require(category in listOf("CHILD", "SHARED", "UNCONFIRMED"))
        return copy(
            epoch = epoch + 1,
            category = category,
            source = source,
            sessionId = "",
            commandId = "",
            bootId = boot,
            startedElapsed = elapsed,
            startedAt = wall,
            deadlineElapsed = 0,
            expiresAt = 0,
            standbySince = -1,
            endReason = reason,
            lastObservedAt = wall,
            appointment = null,
            appointmentFailure = "",
            preferencesRevision = 0
        )
    }

    /**
     * Any revision above handledRevision is used up even when the command is then rejected,
     * because every later result starts from reserved.
     */
    fun apply(
        command: ViewerCommand,
        boot: String,
        elapsed: Long,
        trustedNow: Long?,
        manualLocked: Boolean,
        startNotBefore: Long? = trustedNow
    ): ViewerResult {
        if (command.revision <= handledRevision) return ViewerResult(this, false, "STALE_REVISION")
        val reserved = copy(handledRevision = command.revision, appointment = null, appointmentFailure = "")
        // A non-ADULT command naming the current nonempty session id is accepted even when its
        // expected epoch is stale.
        val targetsCurrentSession = command.category != "ADULT" &&
            command.targetSessionId.isNotEmpty() && command.targetSessionId == sessionId
        val invalid = when {
            command.category !in listOf("ADULT", "CHILD", "SHARED", "UNCONFIRMED") -> "INVALID_CATEGORY"
            command.expectedEpoch != epoch && !targetsCurrentSession -> "MODE_CHANGED"
            command.category == "ADULT" && manualLocked -> "MANUAL_LOCK"
            // A positive applyBefore binds every category when trusted time is known. For ADULT,
            // the next check also requires trusted time and rejects it at or past expiresAt.
            command.applyBefore > 0 && trustedNow != null && trustedNow >= command.applyBefore -> "AUTHORIZATION_EXPIRED"
            command.category == "ADULT" &&
                (trustedNow == null || trustedNow >= command.applyBefore || trustedNow >= command.expiresAt) -> "AUTHORIZATION_EXPIRED"
            // A scheduled ADULT command needs a start bound to compare startsAt against.
            command.category == "ADULT" && command.startsAt > 0 && startNotBefore == null -> "CLOCK_UNTRUSTED"
            // The duration must be 900 to 86400 seconds, which is 15 minutes to 24 hours.
            command.category == "ADULT" && (command.durationSeconds !in 900..86400 ||
                command.sessionId.isEmpty()) -> "INVALID_DURATION"
            else -> ""
        }
        if (invalid.isNotEmpty()) return ViewerResult(reserved, false, invalid)
        // Scheduled commands take startNotBefore as now and others take trustedNow. Without
        // either, now is projected from the session start on the elapsed clock.
        val now = (if (command.startsAt > 0) startNotBefore else trustedNow)
            ?: (startedAt + (elapsed - startedElapsed).coerceAtLeast(0))
        // Non-ADULT categories hand off at once through finish and keep the command id.
        if (command.category != "ADULT") {
            return ViewerResult(reserved.finish(command.category, "PARENT_APP", boot, elapsed, now, "HANDOFF")
                .copy(commandId = command.commandId), true)
        }
        if (command.startsAt > now) {
            // Schedules are accepted at most seven days ahead and only outside an adult session.
            val scheduleError = when {
                adult -> "SCHEDULE_UNAVAILABLE"
                command.startsAt - now > 604_800_000 -> "SCHEDULE_UNAVAILABLE"
                else -> ""
            }
            if (scheduleError.isNotEmpty()) {
                return ViewerResult(reserved, false, scheduleError)
            }
            // The ADULT command waits as an appointment with startClockVersion 1 for advance to
            // activate. It reports applied false and scheduled true.
            return ViewerResult(
                reserved.copy(appointment = ViewerAppointment(command, boot, now, elapsed, 1)),
                false,
                "",
                true
            )
        }
        // The end is capped by the authorization's expiresAt. For example, now 0, a 900 s duration
        // and expiresAt 600_000 give end 600_000. Less than one second left is rejected.
        val end = minOf(now + command.durationSeconds.toLong() * 1000, command.expiresAt)
        if (end - now < 1000) return ViewerResult(reserved, false, "AUTHORIZATION_EXPIRED")
        // deadlineElapsed mirrors end on the elapsed clock, so remaining and advance can work
        // without wall time.
        return ViewerResult(
            reserved.copy(
                epoch = epoch + 1,
                category = "ADULT",
                source = "PARENT_APP",
                sessionId = command.sessionId,
                commandId = command.commandId,
                bootId = boot,
                startedElapsed = elapsed,
                startedAt = now,
                deadlineElapsed = elapsed + end - now,
                expiresAt = end,
                standbySince = -1,
                endReason = "",
                lastObservedAt = now,
                timezone = command.timezone,
                preferencesRevision = 0
            ),
            true
        )
    }

    /**
     * With requirePin a verified PIN is needed; otherwise a positive preferences revision is
     * needed instead. The result is relabelled LOCAL_PIN or LOCAL_SETTING, and it keeps the
     * revision only in the second case.
     */
    fun startLocally(
        id: String,
        boot: String,
        elapsed: Long,
        trustedNow: Long,
        seconds: Int,
        notAfter: Long,
        pinVerified: Boolean,
        requirePin: Boolean,
        preferencesRevision: Long,
        manualLocked: Boolean,
        timezone: String = ""
    ): ViewerSession {
        require(!manualLocked) { "MANUAL_LOCK" }
        require(if (requirePin) pinVerified else preferencesRevision > 0) { "LOCAL_PIN_REQUIRED" }
        return startWithPin(
            id,
            boot,
            elapsed,
            trustedNow,
            seconds,
            notAfter,
            pinVerified = true,
            manualLocked = false,
            timezone = timezone
        ).copy(source = if (requirePin) "LOCAL_PIN" else "LOCAL_SETTING",
            preferencesRevision = if (requirePin) 0 else preferencesRevision)
    }

    /**
     * Each failed require throws IllegalArgumentException, for example for seconds outside
     * 900..86400 or fewer than 1000 ms before notAfter. Any appointment and its failure are
     * cleared.
     */
    fun startWithPin(
        id: String,
        boot: String,
        elapsed: Long,
        trustedNow: Long,
        seconds: Int,
        notAfter: Long,
        pinVerified: Boolean,
        manualLocked: Boolean,
        timezone: String = ""
    ): ViewerSession {
        require(pinVerified && !manualLocked) { "LOCAL_PIN_REQUIRED" }
        require(seconds in 900..86400 && id.isNotEmpty() && notAfter > trustedNow)
        // For example, trustedNow 1_000, 900 seconds and notAfter 500_000 give end 500_000, so the
        // deadline is elapsed plus 499_000.
        val end = minOf(trustedNow + seconds.toLong() * 1000, notAfter)
        require(end - trustedNow >= 1000) { "VIEWER_CUTOFF_PASSED" }
        return copy(epoch = epoch + 1, category = "ADULT", source = "LOCAL_PIN",
            sessionId = id, commandId = "", bootId = boot, startedElapsed = elapsed, startedAt = trustedNow,
            deadlineElapsed = elapsed + end - trustedNow, expiresAt = end, standbySince = -1, endReason = "",
            lastObservedAt = trustedNow, timezone = timezone, appointment = null,
            appointmentFailure = "", preferencesRevision = 0)
    }

    /**
     * Releases a continuous-viewing lock once rest has brought the ledger back inside the
     * continuous limit, as afterChildQuotaChange does for the daily limit.
     */
    fun afterChildRest(latch: ControlLatch, ledger: BudgetLedger, policy: LocalBudget): ControlLatch =
        if (latch.locked && latch.reason == "CONTINUOUS_BUDGET_EXHAUSTED" &&
            !(policy.continuousSeconds > 0 && ledger.continuous >= policy.continuousSeconds)
        ) latch.copy(locked = false, reason = "", periodDay = "", periodWeek = "", lockedWindow = null)
        else latch
}
