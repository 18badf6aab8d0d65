/*
 * Keeps one process-wide execution gate, restored from a durable state file at construction and
 * written back whenever it changes. A background task calls allowed() every 250 ms. That call
 * advances the gate on the monotonic clock and compares cloud and local allowance with the
 * previous result. On a true-to-false change it posts each registered callback to the main thread.
 * apply() checks a signed entitlement against the stored pairing credentials and pinned key before
 * merging it, and pairingChanged() drops a gate that belongs to another device or family. After
 * construction, every read or replacement of the gate takes the instance monitor.
 */
package app.tvinfo.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import app.tvinfo.core.LocalServiceTime
import app.tvinfo.core.ServiceEntitlement
import app.tvinfo.core.ServiceExecutionGate
import app.tvinfo.core.notice
import app.tvinfo.core.protocolJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Keeps the service execution gate in a durable cache, reports cloud and local allowance,
 * and notifies listeners when either of them winds down.
 */
class ServiceAuthority private constructor(private val context: Context) {
    private val disk = NativeState(context, "service-authority")
    private val bootIdentity = BootIdentity(context)
    val boot: String = bootIdentity.authorityId
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    // Watchers notified when local protection winds down.
    private val localListeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * A failed read leaves state null, which loadGate turns into an unverified gate rather than a
     * default one.
     */
    private var state: JSONObject? = runCatching { disk.read() }.getOrNull()
    private var gate = loadGate()
    /**
     * These seed the change detection, so a gate that is already closed at startup does not fire
     * listeners on the first poll.
     */
    private var wasAllowed = gate.allowed(boot, SystemClock.elapsedRealtime())
    private var wasLocalAllowed = gate.localAllowed(boot, SystemClock.elapsedRealtime())

    init {
        // runCatching matters here: after a task throws, scheduleWithFixedDelay runs it no more,
        // so polling would silently stop.
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay({
            runCatching { allowed() }
        }, 0, 250, TimeUnit.MILLISECONDS)
    }

    private fun unverified() = ServiceExecutionGate(
        ServiceEntitlement(managed = true, available = false, state = "TIME_UNTRUSTED")
    )
    /**
     * Outcomes: null state gives unverified; state without "gate" gives a default gate;
     * undecodable JSON gives unverified; a gate with an empty deviceId is kept as is; otherwise
     * the pairing check decides.
     */
    private fun loadGate(): ServiceExecutionGate {
        val current = state ?: return unverified()
        if (!current.has("gate")) return ServiceExecutionGate()
        val decoded = runCatching {
            protocolJson.decodeFromString<ServiceExecutionGate>(current.getString("gate"))
        }.getOrNull() ?: return unverified()
        if (decoded.snapshot.deviceId.isEmpty()) return decoded
        // The cached gate is only kept when it belongs to the current pairing.
        val identity = runCatching {
            NativeState(context).read().optJSONObject("credentials")
        }.getOrNull()
        // Pairing needs the fixed origin recorded in this store, plus credentials in the separate
        // default NativeState whose deviceId and familyId both match the snapshot.
        val paired = current.optString("origin") == "https://tv-service.example" &&
            identity != null &&
            identity.optString("deviceId") == decoded.snapshot.deviceId &&
            identity.optString("familyId") == decoded.snapshot.familyId
        return if (paired) decoded else unverified()
    }

    /**
     * The metadata is copied through its string form, so the caller's object is not mutated. Disk
     * is written before memory, so a failed save leaves state and gate unchanged.
     */
    private fun persist(next: ServiceExecutionGate, metadata: JSONObject = state ?: JSONObject()) {
        val new = JSONObject(metadata.toString())
        new.put(
            "gate",
            protocolJson.encodeToString<ServiceExecutionGate>(next),
        )
        disk.save(new)
        state = new
        gate = next
    }

    /**
     * A callback goes on the list for future changes. If allowance is already off, it is also
     * posted once right away.
     */
    fun onQuiet(localViewing: Boolean = false, callback: () -> Unit) {
        if (localViewing) {
            localListeners.add(callback)
            if (!localAllowed()) main.post(callback)
        } else {
            listeners.add(callback)
            if (!allowed()) main.post(callback)
        }
    }

    /**
     * allowed() runs first so the gate is advanced and any pending change is dispatched before
     * local allowance is read.
     */
    fun localAllowed(): Boolean {
        allowed()
        return synchronized(this) {
            gate.localAllowed(boot, SystemClock.elapsedRealtime())
        }
    }

    /**
     * Advances the gate on the monotonic clock, persists any change and notifies listeners
     * when cloud or local allowance ends.
     */
    fun allowed(): Boolean {
        // These are computed under the lock, but listeners are posted after it is released.
        val shouldQuiet: Boolean
        val shouldRetireLocal: Boolean
        val value: Boolean
        synchronized(this) {
            val nowElapsed = SystemClock.elapsedRealtime()
            val next = gate
                .recordUptime(boot, nowElapsed, bootIdentity.verifiedBoot)
                .advance(boot, nowElapsed)
            if (next != gate) {
                // gate is assigned before persist, so the advanced gate stays in memory even when
                // the save fails and runCatching swallows it.
                gate = next
                runCatching { persist(gate) }
            }
            val localAllowedNow = gate.localAllowed(boot, nowElapsed)
            // Only a true-to-false change retires local protection; for example, false then false
            // fires nothing.
            shouldRetireLocal = wasLocalAllowed && !localAllowedNow
            wasLocalAllowed = localAllowedNow
            value = gate.allowed(boot, nowElapsed)
            shouldQuiet = wasAllowed && !value
            wasAllowed = value
        }
        // Each listener runs in its own runCatching on the main looper, so one throwing does not
        // skip the others.
        if (shouldQuiet) listeners.forEach { listener -> main.post { runCatching { listener() } } }
        if (shouldRetireLocal) localListeners.forEach { listener -> main.post { runCatching { listener() } } }
        return value
    }

    @Synchronized fun localReason(): String =
        gate.protectionReason(boot, SystemClock.elapsedRealtime())

    @Synchronized fun localActionsAllowed(): Boolean =
        gate.localActionsAllowed(boot, SystemClock.elapsedRealtime())

    @Synchronized fun localTime(): LocalServiceTime? =
        gate.localTime(boot, SystemClock.elapsedRealtime())

    @Synchronized fun epoch(): Long = gate.epoch

    @Synchronized internal fun debugExpiryClock(): JSONObject {
        throw IllegalStateException("Check failed.")
    }

    @Synchronized fun status(): JSONObject {
        val nowElapsed = SystemClock.elapsedRealtime()
        val noticeText = gate.notice(boot, nowElapsed, true)
        // Zero after a reboot or when the clock reads before the anchor. Otherwise: serviceUntil
        // 10,000,000 and leaseUntil 9,000,000 give localEnd 9,000,000; minus serverMillis
        // 8,000,000 and 200,000 ms since the anchor leaves 800,000.
        val remainingMs = if (boot != gate.anchorBoot || nowElapsed < gate.anchorElapsed) 0L else {
            val localEnd = gate.snapshot.serviceUntil.coerceAtMost(gate.snapshot.leaseUntil)
            (localEnd - gate.snapshot.serverMillis - (nowElapsed - gate.anchorElapsed)).coerceAtLeast(0L)
        }
        return JSONObject()
            .put("state", gate.reason(boot, nowElapsed))
            .put("enabled", gate.allowed(boot, nowElapsed))
            .put("localState", gate.protectionReason(boot, nowElapsed))
            .put("localEnabled", gate.localAllowed(boot, nowElapsed))
            .put("resumeRevision", gate.snapshot.resumeRevision)
            .put("remainingMs", remainingMs)
            .put("notice", noticeText.kind)
            .put("serviceUntil", noticeText.deadlineMillis)
    }

    fun pairingChanged(credentials: JSONObject) {
        synchronized(this) {
            // A gate with no deviceId is left alone; a set deviceId or familyId that differs from
            // the new credentials resets to unverified.
            if (gate.snapshot.deviceId.isNotEmpty() &&
                (credentials.optString("deviceId") != gate.snapshot.deviceId ||
                    credentials.optString("familyId") != gate.snapshot.familyId)
            ) {
                persist(unverified())
            }
        }
        // Called outside the lock so a resulting change notifies listeners.
        allowed()
    }

    /**
     * Missing credentials return silently. A device or family mismatch, a bad signature or a
     * changed pinned key throws IllegalArgumentException. A missing required field throws
     * JSONException. In each case the gate is left untouched.
     */
    fun apply(envelope: JSONObject, requestElapsed: Long? = null) {
        val payloadText = envelope.getString("payload")
        val publicKeyText = envelope.getString("publicKey")
        val signature = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP)
        val payload = JSONObject(payloadText)
        val identity = NativeState(context).read().optJSONObject("credentials") ?: return
        require(
            payload.getString("deviceId") == identity.getString("deviceId") &&
                payload.getString("familyId") == identity.getString("familyId")
        )
        val key = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(
                Base64.decode(
                    publicKeyText,
                    Base64.NO_WRAP
                )
            )
        )
        // The signature covers the exact payload text as UTF-8 bytes, so the payload must be
        // verified before any re-serialization.
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key); update(payloadText.toByteArray())
        }
        require(verifier.verify(signature))
        // Fields read with get* are mandatory; fields read with opt* default to zero or false when
        // absent.
        val entitlement = ServiceEntitlement(
            managed = payload.getBoolean("managed"), available = payload.getBoolean("available"),
            enabled = payload.getBoolean("enabled"), state = payload.getString("state"),
            familyId = payload.getString("familyId"), deviceId = payload.getString("deviceId"),
            serverMillis = payload.getLong("serverMillis"),
            serviceUntil = payload.getLong("serviceUntil"),
            leaseUntil = payload.getLong("leaseUntil"),
            resumeRevision = payload.getLong("resumeRevision"),
            issuedSequence = payload.getLong("issuedSequence"),
            continuityVersion = payload.optInt("continuityVersion"),
            coverageStartMillis = payload.optLong("coverageStartMillis"),
            activationMillis = payload.optLong("activationMillis"),
            inviteGift = payload.optBoolean("inviteGift"),
            trialUntil = payload.optLong("trialUntil")
        )
        synchronized(this) {
            val current = state?.toString() ?: "{}"
            val new = JSONObject(current)
            val oldKey = new.optString("publicKey")
            // Once a key has been stored alongside the fixed origin, every later envelope must
            // carry the same key.
            if (new.optString("origin") == "https://tv-service.example" && oldKey.isNotEmpty()) {
                require(oldKey == publicKeyText)
            }
            var currentGate = gate
            // A gate from another pairing is discarded before merging, so the entitlement is
            // accepted into a fresh unverified gate.
            if (currentGate.snapshot.deviceId.isNotBlank() &&
                (currentGate.snapshot.deviceId != entitlement.deviceId ||
                    currentGate.snapshot.familyId != entitlement.familyId)
            ) {
                currentGate = unverified()
            }
            val nowElapsed = SystemClock.elapsedRealtime()
            // requestElapsed is used only if it lies in 0..now; for example, 5000 with now at 4000
            // falls back to 4000.
            val responseElapsed = requestElapsed?.takeIf { it in 0..nowElapsed } ?: nowElapsed
            new.put("origin", "https://tv-service.example").put("publicKey", publicKeyText)
            // Origin and key go in as metadata, so they are saved in the same write as the new
            // gate.
            persist(currentGate.accept(entitlement, boot, nowElapsed, responseElapsed, bootIdentity.verifiedBoot), new)
        }
        allowed()
    }

    companion object {
        @Volatile private var instance: ServiceAuthority? = null

        /**
         * Double-checked locking on a volatile field creates one instance. It keeps only the
         * application context, not the caller's.
         */
        fun get(context: Context): ServiceAuthority =
            instance ?: synchronized(this) {
                instance ?: ServiceAuthority(context.applicationContext)
                    .also { instance = it }
            }
    }
}
