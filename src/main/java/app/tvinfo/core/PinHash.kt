/*
 * Hashes six-digit PINs with PBKDF2-HMAC-SHA256 and a random 32-byte salt, storing Base64 salt and
 * digest in a PinRecord, and checks a PIN by re-deriving with the record's salt and iteration
 * count.
 */
package app.tvinfo.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PinHash {
    internal const val ITERATIONS = 600_000

    /**
     * Rejects single-digit repeats such as 111111 and the four listed sequences.
     */
    fun acceptable(pin: String): Boolean =
        pin.matches(Regex("[0-9]{6}")) &&
            pin.toSet().size != 1 &&
            pin !in setOf("123456", "654321", "012345", "543210")

    private fun derive(pin: String, salt: ByteArray, iterations: Int): ByteArray {
        // Iteration counts outside 600 000 to 2 000 000 throw, so a record cannot lower the work
        // factor.
        require(iterations in ITERATIONS..2_000_000)
        val chars = pin.toCharArray()
        val spec = PBEKeySpec(chars, salt, iterations, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Clears the spec's copy of the PIN characters even if derivation throws.
            spec.clearPassword()
        }
    }

    fun create(pin: String): PinRecord {
        require(acceptable(pin)) { "PIN_REQUIRES_SIX_NONTRIVIAL_DIGITS" }
        val salt = ByteArray(32).also(SecureRandom()::nextBytes)
        return PinRecord(
            salt = Base64.getEncoder().encodeToString(salt),
            digest = Base64.getEncoder().encodeToString(derive(pin, salt, ITERATIONS)),
        )
    }

    fun verify(pin: String, record: PinRecord): Boolean {
        if (!pin.matches(Regex("[0-9]{6}"))) return false
        require(record.algorithm == "PBKDF2_SHA256")
        val expected = Base64.getDecoder().decode(record.digest)
        val actual = derive(pin, Base64.getDecoder().decode(record.salt), record.iterations)
        return MessageDigest.isEqual(expected, actual)
    }
}
