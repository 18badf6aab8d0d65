/*
 * Keeps the TV side of a phone-driven PIN recovery in step with the service. One worker thread
 * polls: it uploads PIN state, sends pending completions, fetches any grant and reports whether
 * input is visible. message is Compose state, so it is only written in posts to the main thread.
 * Every call goes through request, which refuses when the stored pairing no longer matches the
 * device scope captured at construction.
 */
package app.tvinfo.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class RecoveryConnection(context: Context) : AutoCloseable {
    private val application = context.applicationContext; private val store = NativeState(application); private val api = AgentApi("https://service.example")
    private val recovery = PinRecovery.get(application); private val pins = PinSecurity(application); private val scope = recovery.deviceScope()
    private val worker = Executors.newSingleThreadScheduledExecutor(); private val main = Handler(Looper.getMainLooper()); @Volatile private var closed = false
    /**
     * Both flags are written from outside and read on the worker, hence volatile. When
     * locallySaved is true, polling stops fetching grants and reporting progress.
     */
    @Volatile var inputVisible = false; @Volatile var locallySaved = false
    var message by mutableStateOf(tvText("正在连接恢复服务…")); private set
    /**
     * The initial delay is 0, so the first poll runs at once. Each later poll starts 4 s after the
     * previous one finishes, so polls never overlap.
     */
    init { worker.scheduleWithFixedDelay({ if (!closed) poll() }, 0, 4, TimeUnit.SECONDS) }
    /**
     * Runs under the shared credential lock, so this read, refresh and save of tokens cannot
     * interleave with other code holding the same lock. A 401 triggers exactly one refresh and one
     * retry. Any other error, or a failure of the refresh or the retry, propagates.
     */
    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject = synchronized(DeviceCredentialAccess.lock) {
        val state = store.read(); val credentials = state.optJSONObject("credentials") ?: error("RECOVERY_PAIRING_REQUIRED")
        check(scope.isNotBlank() && credentials.optString("deviceId") == scope && !state.optBoolean("needsReconnect")) { "RECOVERY_PAIRING_REQUIRED" }
        try { api.request(method, path, body, credentials.getString("accessToken")) }
        catch (error: AgentHttpError) { if (error.status != 401) throw error
            val refreshed = api.request("POST", "/v1/auth/refresh", JSONObject().put("refreshToken", credentials.getString("refreshToken")))
            listOf("accessToken", "refreshToken", "expiresAt").forEach { credentials.put(it, refreshed.get(it)) }
            // The refreshed tokens are persisted before the retry, so they survive even if the
            // retry fails.
            store.save(state.put("credentials", credentials).put("credentialsRevision", state.optLong("credentialsRevision") + 1))
            api.request(method, path, body, credentials.getString("accessToken"))
        }
    }
    private fun poll() { try {
        check(scope.isNotBlank() && scope == recovery.deviceScope()) { "RECOVERY_PAIRING_REQUIRED" }
        request("POST", "/v1/device/pin-recovery/state", pins.recoveryState())
        // The completion is acknowledged only after its request succeeds, so a failed send stays
        // pending and is retried on the next poll.
        recovery.pendingCompletion()?.let { (id, body) -> request("POST", "/v1/device/pin-resets/$id/complete", body); recovery.acknowledged(id) }
        if (!closed) if (locallySaved) main.post { if (!closed) message = tvText("手机状态已同步。") } else {
        // Example: if serverTime parses to T and the GET took 300 ms of elapsed time, serverNow is
        // T plus 300 ms.
        val sent = SystemClock.elapsedRealtime(); val response = request("GET", "/v1/device/pin-reset?recovery=2")
        // Server time advanced by the request's round trip
        val serverNow = Instant.parse(response.getString("serverTime")).toEpochMilli() + (SystemClock.elapsedRealtime() - sent)
        response.optJSONObject("grant")?.let { recovery.offer(it, serverNow, scope) }
        recovery.progress(if (inputVisible) "READY" else "LEFT")?.let { (id, body) -> if (!closed) request("POST", "/v1/device/pin-resets/$id/progress", body) }
        main.post { if (!closed) message = if (recovery.available) tvText("请输入手机显示的 8 位一次性恢复码。") else tvText("等待手机授权。请在家长手机验证邮箱后重试。") } }
    } catch (error: Throwable) {
        val api = error as? AgentHttpError
        val text = when {
            // The pairing checks throw IllegalStateException with this message, so they land here
            // along with the server's AUTH_REQUIRED.
            error.message == "RECOVERY_PAIRING_REQUIRED" || api?.code == "AUTH_REQUIRED" -> "当前家庭连接已失效，无法通过手机恢复。请联系家庭所有者核验。"
            api?.code == "PIN_PASSWORD_CHANGED" -> "电视密码已更改，请在手机重新发起恢复。"
            api?.status == 404 || api?.status == 405 -> "手机恢复暂不可用，请稍后重试或联系支持。"
            else -> "恢复服务暂时无法连接，请检查电视网络后重试。"
        }
        main.post { if (!closed) message = tvText(text) }
    } }
    /**
     * Runs on the same single worker, so a manual retry queues behind any in-flight poll.
     */
    fun retry() { if (!closed) worker.execute { if (!closed) poll() } }
    /**
     * Runs on the caller's thread and blocks on the network. It throws RECOVERY_EXPIRED when
     * progress has nothing to report.
     */
    fun validateForSave() { if (closed || scope != recovery.deviceScope()) throw IllegalStateException("RECOVERY_PAIRING_REQUIRED"); val (id, body) = recovery.progress("READY") ?: throw IllegalStateException("RECOVERY_EXPIRED"); request("POST", "/v1/device/pin-resets/$id/progress", body) }
    /**
     * The closed flag makes a second call a no-op and stops scheduled polls. The two runCatching
     * blocks are separate, so a failed state sync still lets LEFT be sent. shutdown runs last,
     * after any poll already queued.
     */
    override fun close() { if (closed) return; closed = true; worker.execute {
        runCatching { request("POST", "/v1/device/pin-recovery/state", pins.recoveryState()); recovery.pendingCompletion()?.let { (id, body) -> request("POST", "/v1/device/pin-resets/$id/complete", body); recovery.acknowledged(id) } }
        runCatching { recovery.progress("LEFT")?.let { (id, body) -> request("POST", "/v1/device/pin-resets/$id/progress", body) } }
        worker.shutdown() } } }
