/*
 * Extension functions gate a recovery lease: it stays available only on the same boot, before its
 * elapsed deadline, while unconsumed and under five attempts. Each returns an updated copy, and
 * consume needs a prior successful verifyCode.
 */
package app.tvinfo.core

import java.security.MessageDigest

fun PinRecoveryLease.matchesCredential(device: String, revision: Long): Boolean =
    deviceId == device && this.passwordRevision == revision

fun PinRecoveryLease.available(bootId: String, elapsed: Long): Boolean =
    boot == bootId && elapsed < untilElapsed && !consumed && attempts < 5

fun PinRecoveryLease.verifyCode(code: String, bootId: String, elapsed: Long): PinRecoveryLease {
    check(available(bootId, elapsed)) { "RECOVERY_EXPIRED_OR_CONSUMED" }
    // The candidate is the lowercase hex SHA-256 of the id, a pipe and the code.
    val candidate = MessageDigest.getInstance("SHA-256")
        .digest("$id|$code".toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    val matches = Regex("[0-9]{8}").matches(code) &&
        MessageDigest.isEqual(candidate.toByteArray(), recoveryHash.toByteArray())
    // A mismatch or a code that is not eight digits costs one attempt, and the fifth failure makes
    // the lease unavailable.
    return copy(verified = matches, attempts = if (matches) attempts else attempts + 1)
}

fun PinRecoveryLease.consume(bootId: String, elapsed: Long): PinRecoveryLease {
    check(available(bootId, elapsed) && verified) { "PHONE_RECOVERY_CODE_REQUIRED" }
    return copy(consumed = true)
}
