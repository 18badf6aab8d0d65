/*
 * Creates and checks parent PIN records. create checks the PIN against core's rule, draws a fresh
 * salt and stores the Argon2id digest together with the cost it used. verify sends any record that
 * is not Argon2id to PinHash, and otherwise derives again with the record's own salt, passes and
 * memory. Because cost is read from the record, records made under earlier MEMORY_KIB or PASSES
 * values still verify.
 */
package app.tvinfo.agent

import app.tvinfo.core.PinHash
import app.tvinfo.core.PinRecord
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Parent PIN records hashed with Argon2id (19456 KiB, 2 passes, one lane, 32-byte salt and
 * digest). Older PBKDF2 records are verified by core's PinHash.
 */
internal object NativePinHash {
  const val MEMORY_KIB = 19456
  const val PASSES = 2

  /**
   * Parallelism is fixed at 1 because the record has no field for it. Passes and memory come in as
   * arguments so verify can match a stored record's cost.
   */
  private fun derive(pin: String, salt: ByteArray, passes: Int, memoryKiB: Int): ByteArray {
    val parameters = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
      .withVersion(Argon2Parameters.ARGON2_VERSION_13)
      .withSalt(salt)
      .withIterations(passes)
      .withMemoryAsKB(memoryKiB)
      .withParallelism(1)
      .build()
    val digest = ByteArray(32)
    Argon2BytesGenerator().apply { init(parameters) }.generateBytes(pin.toByteArray(Charsets.UTF_8), digest)
    return digest
  }

  fun create(pin: String): PinRecord {
    // A rejected PIN throws IllegalArgumentException carrying this message, so callers must catch
    // it.
    require(PinHash.acceptable(pin)) { "PIN_REQUIRES_SIX_NONTRIVIAL_DIGITS" }
    val salt = ByteArray(32).also(SecureRandom()::nextBytes)
    return PinRecord(
      salt = Base64.getEncoder().encodeToString(salt),
      digest = Base64.getEncoder().encodeToString(derive(pin, salt, PASSES, MEMORY_KIB)),
      iterations = PASSES,
      algorithm = "ARGON2ID",
      memoryKiB = MEMORY_KIB
    )
  }

  fun verify(pin: String, record: PinRecord): Boolean {
    // The algorithm field must match exactly; any other value, including a different case, goes to
    // PinHash.
    if (record.algorithm != "ARGON2ID") return PinHash.verify(pin, record)
    // Like PinHash, input that is not six digits fails without derivation.
    if (!pin.matches(Regex("[0-9]{6}"))) return false
    // Malformed base64 in the digest or salt throws IllegalArgumentException instead of returning
    // false.
    val expected = Base64.getDecoder().decode(record.digest)
    val actual = derive(pin, Base64.getDecoder().decode(record.salt), record.iterations, record.memoryKiB)
    // isEqual compares in constant time, and digests of different lengths compare unequal.
    return MessageDigest.isEqual(expected, actual)
  }
}
