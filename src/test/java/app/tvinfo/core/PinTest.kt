/*
 * Checks PIN hashing, the failure counter with its boot-bound cooldown, and the one-time recovery
 * lease. The cooldown keys on a boot id plus elapsed time, so a deadline recorded on another boot
 * cannot be measured and is restarted from the current elapsed.
 */
package app.tvinfo.core

import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PinTest {
    @Test fun acceptablePins() {
        assertTrue(PinHash.acceptable("135790"))
        // Refused PINs include wrong lengths, letters, full-width digits, repeats, and ascending
        // or descending runs with or without zero.
        listOf("12345", "1234567", "12a456", "１２３４５６", "111111", "123456", "654321", "012345", "543210")
            .forEach { assertFalse(it, PinHash.acceptable(it)) }
    }

    @Test(expected = IllegalArgumentException::class)
    fun createRefusesAnUnacceptablePin() { PinHash.create("000000") }

    @Test fun createdRecordVerifiesOnlyItsPin() {
        val record = PinHash.create("135790")
        // Only the exact PIN verifies, and a five-digit prefix fails.
        assertEquals("PBKDF2_SHA256" to 600_000, record.algorithm to record.iterations)
        assertEquals(listOf(true, false, false), listOf("135790", "135791", "13579").map { PinHash.verify(it, record) })
    }

    @Test fun verifyRefusesBadRecords() {
        val r = PinRecord("AAAA", "AAAA")
        // verify throws for another algorithm or for iterations outside 600_000..2_000_000.
        listOf(r.copy(algorithm = "ARGON2ID"), r.copy(iterations = 599_999), r.copy(iterations = 2_000_001))
            .forEach { assertTrue(runCatching { PinHash.verify("135790", it) }.exceptionOrNull() is IllegalArgumentException) }
    }

    private val record = PinRecord("s", "d")

    @Test fun cooldownDoublesToCap() {
        // Below five failures there is no cooldown and the record comes back unchanged.
        assertEquals(PinCooldown(record.copy(failures = 4), 0), pinCooldown(record.copy(failures = 4), "b", 0))
        // Every five failures double the wait from 30_000 to a cap of 300_000. With a foreign boot
        // the full wait runs from now.
        assertEquals(listOf(30_000L, 60_000L, 120_000L, 240_000L, 300_000L), listOf(5, 10, 15, 20, 25)
            .map { pinCooldown(record.copy(failures = it, cooldownBoot = "old"), "b", 1_000).remainingMillis })
    }

    @Test fun cooldownAcrossBoots() {
        val foreign = record.copy(failures = 5, cooldownBoot = "old", cooldownUntilElapsed = 900_000)
        // A deadline from boot "old" is rebased onto "b" as 1_000 + 30_000 = 31_000. On its own
        // boot it counts down: 20_000 − 15_000 = 5_000, then 0.
        assertEquals(PinCooldown(foreign.copy(cooldownBoot = "b", cooldownUntilElapsed = 31_000), 30_000), pinCooldown(foreign, "b", 1_000))
        val own = foreign.copy(cooldownBoot = "b", cooldownUntilElapsed = 20_000)
        assertEquals(PinCooldown(own, 5_000) to PinCooldown(own, 0), pinCooldown(own, "b", 15_000) to pinCooldown(own, "b", 25_000))
        // A further failure after the reboot keeps the old boot's deadline marked as such, so it restarts from now.
        assertEquals(30_000L, pinCooldown(pinFailed(foreign, "b", 1_000), "b", 1_000).remainingMillis)
    }

    @Test fun everyFifthFailureSetsDeadline() {
        // The fourth failure only increments the count and leaves the old deadline alone. The
        // fifth sets 1_000 + 30_000, the tenth 1_000 + 60_000. The count stops at 1_000.
        val fourth = pinFailed(record.copy(failures = 3, cooldownUntilElapsed = 7), "b", 1_000)
        assertEquals(record.copy(failures = 4, cooldownUntilElapsed = 7), fourth)
        assertEquals(record.copy(failures = 5, cooldownBoot = "b", cooldownUntilElapsed = 31_000), pinFailed(fourth, "b", 1_000))
        assertEquals(61_000L, pinFailed(record.copy(failures = 9), "b", 1_000).cooldownUntilElapsed)
        assertEquals(1_000, pinFailed(record.copy(failures = 1_000), "b", 0).failures)
    }

    private val code = "12345678"
    /**
     * The stored hash is the hex SHA-256 of the lease id, a bar and the code, bound to boot "b"
     * until elapsed 60_000.
     */
    private val lease = PinRecoveryLease("lease", "b", 60_000,
        MessageDigest.getInstance("SHA-256").digest("lease|$code".toByteArray()).joinToString("") { "%02x".format(it) })
    private fun failsState(vararg calls: () -> Any) = calls.forEach { assertTrue(runCatching(it).exceptionOrNull() is IllegalStateException) }

    @Test fun leaseAvailability() {
        // A lease is available only on its own boot, before its expiry, unconsumed and with fewer
        // than five attempts.
        assertEquals(listOf(true, false, false, false, false), listOf(lease.available("b", 59_999), lease.available("b", 60_000),
            lease.available("c", 0), lease.copy(consumed = true).available("b", 0), lease.copy(attempts = 5).available("b", 0)))
    }

    @Test fun verifyRecoveryCode() {
        assertEquals(lease.copy(verified = true), lease.verifyCode(code, "b", 0))
        // A wrong code or a wrong length costs one attempt. At five attempts even the right code
        // throws.
        assertEquals(lease.copy(attempts = 1) to lease.copy(attempts = 1), lease.verifyCode("12345679", "b", 0) to lease.verifyCode("1234567", "b", 0))
        failsState({ lease.copy(attempts = 5).verifyCode(code, "b", 0) })
    }

    @Test fun consumeNeedsVerifiedLease() {
        assertEquals(lease.copy(verified = true, consumed = true), lease.copy(verified = true).consume("b", 0))
        // Consuming needs a verified lease that has not expired.
        failsState({ lease.consume("b", 0) }, { lease.copy(verified = true).consume("b", 60_000) })
    }
}
