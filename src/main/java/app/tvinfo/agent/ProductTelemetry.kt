/*
 * Runs as one process-wide instance from get. init rebuilds the consent policy, queue scope,
 * queued entries and dropped count from the "telemetry" store. Each public recorder is
 * synchronized and funnels into record. record stops at once after a withdrawal, switches the
 * queue's scope when the paired device id changes, appends the event and then persists the whole
 * queue. persist is the only writer of the store, so each event or withdrawal rewrites the full
 * document.
 */
package app.tvinfo.agent

import android.content.Context
import app.tvinfo.core.ManagedTelemetryPolicy
import app.tvinfo.core.TelemetryQueue
import app.tvinfo.core.TelemetryQueueEntry
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Optional product statistics: request, readiness and pairing results are queued under the
 * paired device's scope until the parent withdraws consent. The queue and the withdrawn choice
 * are kept in the "telemetry" store; a withdrawal discards what was queued.
 */
class ProductTelemetry private constructor(context: Context) {
    private val application = context.applicationContext
    private val store = NativeState(application, "telemetry")
    private val queue = TelemetryQueue()
    private val policy: ManagedTelemetryPolicy
    private var lastReadiness = ""

    init {
        val stored = store.read()
        // A missing key passes null, not false, to the policy, and persist writes the key only
        // after a withdrawal.
        policy = ManagedTelemetryPolicy(if (stored.has("consent")) stored.getBoolean("consent") else null)
        queue.switchScope(stored.optString("scope"))
        val entries = stored.optJSONArray("entries") ?: JSONArray()
        for (i in 0 until entries.length()) entries.getJSONObject(i).let {
            // Stored entries go back through the same add call as live events, with the current
            // time passed as now.
            queue.add(TelemetryQueueEntry(it.getString("id"), it.getLong("at"), it.getString("body")), System.currentTimeMillis())
        }
        queue.restoreDropped(stored.optLong("dropped"))
    }

    val withdrawn: Boolean get() = policy.withdrawn

    @Synchronized fun withdrawConsent() {
        policy.withdraw()
        queue.clear()
        persist()
    }

    @Synchronized fun requestResult(category: String, durationMs: Long, outcome: String, network: Boolean) {
        // The event is recorded whether or not the request failed on the network; only the policy
        // hears about network failures.
        if (network) policy.networkFailed()
        record(JSONObject().put("event", "request_result").put("category", category)
            .put("durationMs", durationMs).put("outcome", outcome).put("network", network))
    }

    @Synchronized fun readiness(
        serviceState: String,
        available: Boolean,
        controlEnabled: Boolean,
        allowed: Boolean,
        policyRevision: Long,
        appliedRevision: Long
    ) {
        // Every sync pass reports readiness; only a change is queued.
        val body = JSONObject().put("event", "readiness").put("serviceState", serviceState)
            .put("available", available).put("controlEnabled", controlEnabled).put("allowed", allowed)
            .put("policyRevision", policyRevision).put("appliedRevision", appliedRevision)
        // The comparison uses the serialized body, so any changed field queues a new entry.
        // lastReadiness lives only in memory, so the first readiness report after a process
        // restart is always queued.
        if (body.toString() == lastReadiness) return
        lastReadiness = body.toString()
        record(body)
    }

    @Synchronized fun pairingResult(outcome: String, codeIssued: Boolean = false) {
        record(JSONObject().put("event", "pairing_result").put("outcome", outcome).put("codeIssued", codeIssued))
    }

    private fun record(body: JSONObject) {
        // After a withdrawal nothing is read or written, and the credentials lookup below is
        // skipped.
        if (policy.withdrawn) return
        // Entries belong to the paired device; a new pairing starts an empty queue.
        val scope = NativeState(application).read().optJSONObject("credentials")?.optString("deviceId").orEmpty()
        if (scope != queue.scope) {
            queue.switchScope(scope)
            policy.identityChanged()
        }
        val now = System.currentTimeMillis()
        queue.add(TelemetryQueueEntry(UUID.randomUUID().toString(), now, body.put("at", now).toString()), now)
        persist()
    }

    private fun persist() {
        val entries = JSONArray()
        queue.all().forEach { entries.put(JSONObject().put("id", it.id).put("at", it.at).put("body", it.body)) }
        val state = JSONObject().put("scope", queue.scope).put("dropped", queue.droppedCount).put("entries", entries)
        // Without a withdrawal the key is left out, so the next init passes null to the policy.
        if (policy.withdrawn) state.put("consent", false)
        store.save(state)
    }

    companion object {
        @Volatile private var instance: ProductTelemetry? = null

        fun get(context: Context): ProductTelemetry =
            instance ?: synchronized(this) {
                instance ?: ProductTelemetry(context.applicationContext).also { instance = it }
            }
    }
}
