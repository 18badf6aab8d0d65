/*
 * Maps the gate's verdict reason and its snapshot to a ServiceNotice that holds a display code, an
 * expiry time and the milliseconds remaining. Remaining time counts from the snapshot's server
 * time, minus the monotonic time passed since the anchor, so it is computed only within the
 * anchor's boot.
 */
package app.tvinfo.core

private const val DAY_MILLIS = 24L * 60 * 60 * 1000

/**
 * 根据当前裁决原因与快照生成展示用的服务提示、到期时点和剩余时长。
 */
fun ServiceExecutionGate.notice(boot: String, elapsed: Long, localViewing: Boolean = false): ServiceNotice {
    val reason = if (localViewing) protectionReason(boot, elapsed) else this.reason(boot, elapsed)
    val hasObservation = boot == anchorBoot && elapsed >= anchorElapsed
    // 只有服务期内仍有效的试用才以试用结束时间作为到期点。
    val trialExpiry = snapshot.trialUntil.takeIf {
        reason != "EXPIRED" && snapshot.state == "TRIAL" &&
            it > snapshot.serverMillis && it < snapshot.serviceUntil
    }
    val expiry = trialExpiry ?: snapshot.serviceUntil
    // Example: an expiry 10 days after server time with 2 days elapsed since the anchor leaves 8
    // days. A negative result is clamped to 0.
    val remaining = if (hasObservation) {
        (expiry - snapshot.serverMillis - (elapsed - anchorElapsed)).coerceAtLeast(0)
    } else 0L
    return ServiceNotice(when (reason) {
        "LEGACY" -> "NONE"
        "NO_SEAT" -> "NO_SEAT"
        "EXPIRED" -> "EXPIRED"
        "TIME_UNTRUSTED",
        "LEASE_EXPIRED" -> "VERIFY"
        "OFFLINE_REBOOT" -> "OFFLINE_REBOOT"
        "RESUME_REQUIRED" -> if (snapshot.state == "NO_SEAT")
            "NO_SEAT" else "RESUME_REQUIRED"
        "ACTIVE" -> when {
            // 试用倒计时已归零时不显示提示。
            snapshot.state == "TRIAL" && expiry < snapshot.serviceUntil && remaining == 0L ->
                "NONE"
            // With exactly one day left, this branch already reports TRIAL_ENDING_SOON.
            snapshot.state == "TRIAL" ->
                if (remaining <= DAY_MILLIS) "TRIAL_ENDING_SOON" else "TRIAL"
            snapshot.inviteGift ->
                if (remaining <= DAY_MILLIS) "GIFT_ENDING_SOON" else "GIFT"
            else -> "NONE"
        }
        else -> "UNAVAILABLE"
    }, expiry, remaining)
}
