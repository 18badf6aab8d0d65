/*
 * Checks that a PIN-recovery grant offered by the family's sync is used up by five wrong codes,
 * after which even the right code and `authorize` are refused.
 */
package app.tvinfo.agent

import java.security.MessageDigest
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J16's rule: the phone's 8-digit code has five tries; after five wrong ones even the right code is refused. */
@RunWith(RobolectricTestRunner::class)
class PinRecoveryCodeTest {
    @Test fun fiveWrongCodesUseUpTheGrant() {
        keepPairing()
        val recovery = PinRecovery.get(appContext())
        val code = "40917365"
        // The grant carries the SHA-256 of "challengeId|code", written as two lowercase hex digits
        // per byte.
        val hash = MessageDigest.getInstance("SHA-256").digest("reset-1|$code".toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val now = System.currentTimeMillis()
        // The grant as the family's sync carries it.
        recovery.offer(JSONObject().put("challengeId", "reset-1").put("expiresAt", Instant.ofEpochMilli(now + 120_000).toString())
            .put("recoveryHash", hash).put("token", "t"), now, "tv-1")
        assertEquals("reset-1", recovery.challengeId())
        // `runCatching` treats a thrown refusal the same as false; the wrong codes are "12345670"
        // through "12345674".
        repeat(5) { assertFalse(runCatching { recovery.verifyRecoveryCode("1234567$it") }.getOrDefault(false)) }
        assertEquals(0, recovery.attemptsRemaining())
        assertFalse(runCatching { recovery.verifyRecoveryCode(code) }.getOrDefault(false))
        // With no tries left, authorizing the challenge fails as well.
        assertTrue(runCatching { recovery.authorize("reset-1") }.isFailure)
    }
}
