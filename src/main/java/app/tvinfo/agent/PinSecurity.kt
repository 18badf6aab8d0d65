/*
 * Stores a parental PIN record in persisted JSON state and controls every change to it.
 * Verification applies a boot-tied cooldown, counts failures, and re-hashes records in other
 * algorithms as ARGON2ID on success. Setup, admin-session changes, phone resets and admin-pushed
 * hashes each replace the record and raise passwordRevision. Two locks are shared by all
 * instances. attemptLock serializes whole operations and is never taken while storeLock is held.
 * storeLock guards each read-modify-write of the stored JSON. Because JVM monitors are reentrant,
 * passwordRevision() can be called while storeLock is already held.
 */
package app.tvinfo.agent

import android.content.Context
import android.os.SystemClock
import app.tvinfo.core.PinRecord
import app.tvinfo.core.pinCooldown
import app.tvinfo.core.pinFailed
import app.tvinfo.core.protocolJson
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import org.json.JSONObject
import java.time.Instant
import java.util.Base64

internal class PinSecurity(context: Context) {
  private val store = NativeState(context.applicationContext, "pin")
  private val boot = BootIdentity(context).id

  fun configured() = record() != null

  fun algorithm() = record()?.algorithm ?: "UNSET"

  /**
   * A stored record without an explicit revision counts as revision 1, and no record at all counts
   * as 0.
   */
  fun passwordRevision(): Long = synchronized(storeLock) {
    val state = store.read()
    state.optLong("passwordRevision", if (state.has("record")) 1L else 0L)
  }

  /**
   * Reports the current revision plus the ids of the last phone reset and the last admin grant
   * applied, leaving out any id that is blank.
   */
  fun recoveryState(): JSONObject = synchronized(attemptLock) { synchronized(storeLock) {
    val state = store.read()
    JSONObject()
      .put("passwordRevision", state.optLong("passwordRevision", if (state.has("record")) 1L else 0L))
      .also { rotation ->
        state.optString("lastResetId").takeIf(String::isNotBlank)?.let {
          rotation.put("appliedResetId", it)
        }
        state.optString("adminPasswordChangeId").takeIf(String::isNotBlank)?.let {
          rotation.put("appliedAdminId", it)
        }
      }
  } }

  fun setup(pin: String): Unit = synchronized(attemptLock) {
    // Setup works only once; later replacements must go through change, resetFromPhone or
    // applyAdminPassword.
    check(record() == null) { "PIN_ALREADY_CONFIGURED" }
    val record = NativePinHash.create(pin)
    synchronized(storeLock) {
      store.save(store.read()
        .put("record", protocolJson.encodeToString(record))
        .put("passwordRevision", 1)
      )
    }
  }

  /**
   * Returns null when the PIN matches and a user-facing message otherwise. Holding attemptLock for
   * the whole call makes concurrent guesses run one at a time, so the next attempt reads each
   * saved failure.
   */
  fun verify(pin: String): String? = synchronized(attemptLock) {
    val started = SystemClock.elapsedRealtime()
    val current = record() ?: return tvText("请先设置家长密码")
    val cooldown = pinCooldown(current, boot, SystemClock.elapsedRealtime())
    // Persists the record returned by pinCooldown whenever it differs, before any early return.
    if (cooldown.record != current) save(cooldown.record)
    if (cooldown.remainingMillis > 0L) {
      // Rounds the remaining wait up to whole seconds: 1 001 ms becomes 2 s, while 1 000 ms stays
      // 1 s.
      return tvText("请在 {0} 后再试", tvDuration((cooldown.remainingMillis + 999L) / 1000L))
    }
    if (!NativePinHash.verify(pin, current)) {
      save(pinFailed(current, boot, SystemClock.elapsedRealtime()))
      return tvText("密码不正确，请重试")
    }
    // A match clears the failure count and cooldown, and a record in any other algorithm is
    // re-hashed from the now-known PIN.
    val migrated = (if (current.algorithm == "ARGON2ID") current else NativePinHash.create(pin))
      .copy(failures = 0, cooldownUntilElapsed = 0L, cooldownBoot = boot)
    save(migrated)
    // Timing is recorded only for successful checks and is shared across instances through the
    // companion.
    lastVerificationMs = SystemClock.elapsedRealtime() - started
    null
  }

  fun lastResetId(): String = synchronized(storeLock) { store.read().optString("lastResetId") }
  fun lastResetTime(): String = synchronized(storeLock) { store.read().optString("lastResetAt") }

  fun resetFromPhone(
    context: Context,
    newPin: String,
    challengeId: String? = null,
    beforeSave: () -> Unit = {}
  ) = synchronized(attemptLock) {
    // Hashing and the beforeSave hook run before recovery authorization, so if authorize throws,
    // nothing is written.
    val replacement = NativePinHash.create(newPin)
    beforeSave()
    val recovery = PinRecovery.get(context)
    val proof = recovery.authorize(challengeId)
    synchronized(storeLock) {
      store.save(store.read()
        .put("record", protocolJson.encodeToString(replacement))
        .put("passwordRevision", passwordRevision() + 1L)
        .put("lastResetId", proof.id)
        .put("lastResetAt", proof.completedAt)
      )
    }
    // The reset is already saved at this point, so a failure to mark the proof consumed is
    // swallowed rather than undoing it; admin sessions are dropped afterwards.
    runCatching { recovery.consumed(proof.id) }
    AdminSession.clear()
  }

  fun applyAdminPassword(device: String, grant: JSONObject, appliedAt: String): Boolean =
    synchronized(attemptLock) {
      // A grant for another device throws instead of returning false. At revision 1, a grant
      // without expectedPasswordRevision applies, but at revision 2 it is ignored. A grant
      // expecting 2 applies only while the revision is exactly 2.
      val id = grant.getString("id")
      require(grant.getString("deviceId") == device)
      // A grant for another revision or an expired one is ignored rather than rejected
      if (!(!grant.has("expectedPasswordRevision") ||
          grant.getLong("expectedPasswordRevision") == passwordRevision()) ||
        !(grant.has("expectedPasswordRevision") || passwordRevision() <= 1L) ||
        Instant.parse(appliedAt) >= Instant.parse(grant.getString("expiresAt"))
      ) return false
      val salt = grant.getString("salt")
      val digest = grant.getString("digest")
      // Salt and digest stay as Base64 strings in the record, and only their decoded lengths of 32
      // bytes each are checked. The record takes the local pass and memory settings.
      require(Base64.getDecoder().decode(salt).size == 32)
      require(Base64.getDecoder().decode(digest).size == 32)
      val record = PinRecord(
        salt,
        digest,
        NativePinHash.PASSES,
        algorithm = "ARGON2ID",
        memoryKiB = NativePinHash.MEMORY_KIB
      )
      val applied = synchronized(storeLock) {
        val state = store.read()
        // Re-applying the same grant id returns false without saving, so repeated deliveries do
        // not raise the revision again.
        if (state.optString("adminPasswordChangeId") == id) false
        else {
          store.save(state
            .put("record", protocolJson.encodeToString(record))
            .put("passwordRevision", passwordRevision() + 1L)
            .put("adminPasswordDevice", device)
            .put("adminPasswordChangeId", id)
            .put("adminPasswordAppliedAt", appliedAt)
          )
          true
        }
      }
      if (applied) AdminSession.clear()
      applied
    }

  /**
   * Returns the last applied change id and time only for the device it was applied for, and
   * returns null once the change is acknowledged.
   */
  fun adminPasswordReceipt(device: String) = synchronized(storeLock) {
    val state = store.read()
    val id = state.optString("adminPasswordChangeId")
    val appliedAt = state.optString("adminPasswordAppliedAt")
    if (state.optString("adminPasswordDevice") != device || id.isEmpty() ||
      appliedAt.isEmpty()
    ) null else id to appliedAt
  }

  fun acknowledgeAdminPassword(id: String): Unit = synchronized(storeLock) {
    val state = store.read()
    if (state.optString("adminPasswordChangeId") == id) {
      // Only the time is removed; the change id stays so that the duplicate check in
      // applyAdminPassword still recognizes it.
      state.remove("adminPasswordAppliedAt")
      store.save(state)
    }
  }

  fun change(newPin: String): Unit = synchronized(attemptLock) {
    // The session generation is read before the slow hash and compared after it. If the session
    // became invalid or its generation changed during hashing, the change aborts with nothing
    // saved.
    val generation = AdminSession.generation
    check(AdminSession.valid())
    val replacement = NativePinHash.create(newPin)
    check(AdminSession.valid() && AdminSession.generation == generation)
    synchronized(storeLock) {
      store.save(store.read()
        .put("record", protocolJson.encodeToString(replacement))
        .put("passwordRevision", passwordRevision() + 1L)
      )
    }
  }

  /**
   * An absent or empty record string reads as null, which configured() treats as no PIN set.
   */
  private fun record(): PinRecord? = synchronized(storeLock) {
    store.read().optString("record").takeIf(String::isNotEmpty)
      ?.let { protocolJson.decodeFromString<PinRecord?>(it) }
  }

  private fun save(record: PinRecord) = synchronized(storeLock) {
    store.save(store.read().put("record", protocolJson.encodeToString(record)))
  }

  companion object {
    @Volatile var lastVerificationMs = 0L; private set
    private val storeLock = Any()
    private val attemptLock = Any()
  }
}
