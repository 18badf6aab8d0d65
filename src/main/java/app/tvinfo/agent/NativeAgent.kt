/*
 * Runs a background agent on one single-threaded scheduled executor. Every two seconds it either
 * advances pairing with the service or, once credentials exist, polls a device snapshot and
 * applies it: connection settings, clock, local rules, PIN and password changes, capability
 * reports and remote reminder commands. Every authenticated call goes through one credential lock
 * that merges in the latest stored state, refreshes a rejected access token once and saves the
 * result. Commands are journaled, gated and shown as an overlay with optional image, audio, speech
 * or player pause. Their receipts and events queue in the journal outbox, which flush() uploads in
 * order. The public entry points post their work onto the executor, and stop() drains it last.
 */
package app.tvinfo.agent

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Base64
import android.view.Display
import app.tvinfo.core.ChildQuotaPolicy
import app.tvinfo.core.Command
import app.tvinfo.core.ConnectionSettings
import app.tvinfo.core.ControlReportSchedule
import app.tvinfo.core.DeviceSyncClient
import app.tvinfo.core.DeviceTimeSettings
import app.tvinfo.core.GateResult
import app.tvinfo.core.HeartbeatSchedule
import app.tvinfo.core.RuleArrangement
import app.tvinfo.core.ServerClock
import app.tvinfo.core.TextContent
import app.tvinfo.core.UsageWireEncoder
import app.tvinfo.core.ViewerReportFailure
import app.tvinfo.core.ViewingPlan
import app.tvinfo.core.capabilityFeaturesCurrent
import app.tvinfo.core.controlReportKey
import app.tvinfo.core.gate
import app.tvinfo.core.pairingConfirmationExpired
import app.tvinfo.core.permanentReceiptFailure
import app.tvinfo.core.mediaPreparationFailure
import app.tvinfo.core.protocolJson
import app.tvinfo.core.viewerReportFailure
import java.io.IOException
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceAtLeast
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bound to one Context. Persisted state is read once at construction, and the in-memory `state`
 * object is the working copy that save() merges and writes back.
 */
class NativeAgent(private val context: Context) {
    /**
     * A single thread serialises ticks, command display, overlay callbacks and shutdown. With
     * scheduleWithFixedDelay, a slow tick pushes back the next one instead of overlapping it.
     */
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()
    private val stateStore = NativeState(context)
    private val state = stateStore.read()
    private val journal = AgentJournal(context)
    private val boot = BootIdentity(context)
    private val clock = ServerClock()
    private val overlay = ReminderOverlay(context)
    private val player = PlayerControl(context)
    private val reminderAudio = ReminderAudio(context)
    private val speech = ReminderSpeech(context)
    /**
     * These last-seen keys, together with lastOverlayPermission, lastPlayerPermission and
     * lastChildQuotaSupported, let tick() detect a capability change and send a new report.
     */
    private var lastSpeechKey = ""
    private var lastOverlayBackendKey = ""
    /**
     * Holds the scheduled close of the reminder on screen; interrupt() cancels it.
     */
    private var finish: ScheduledFuture<*>? = null
    /**
     * Command id of the reminder currently on screen, or null. While it is set, tick() handles no
     * further commands.
     */
    private var displaying: String? = null
    /**
     * Any kind other than TEXT makes each synced tick re-check that the command's media is still
     * available.
     */
    private var displayingKind = "TEXT"
    private var pauseLease: PlayerControl.Lease? = null
    /**
     * True only when the last accepted capability report still matched the current capabilities.
     * False forces another report on the next synced tick.
     */
    private var capSent = false
    private var lastOverlayPermission: Boolean? = null
    private var lastPlayerPermission = ""
    private var lastChildQuotaSupported = false
    /**
     * When authority goes quiet, presentation stops at once on the calling thread. The
     * receipt-writing interrupt is posted to the executor. The lease is released and cleared here
     * first, so the queued interrupt only closes presentation and records the receipt.
     */
    private val authority = ServiceAuthority.get(context).also { auth ->
        auth.onQuiet {
            overlay.close(); reminderAudio.stop(); speech.stop()
            player.release(pauseLease, boot.id, false); pauseLease = null
            executor.execute { interrupt("SERVICE_INACTIVE") }
        }
    }
    private var displayingContent: TextContent? = null
    private val local = LocalControl.get(context)
    private var features = JSONObject()
    private val recovery = PinRecovery.get(context)
    private val pins = PinSecurity(context)

    private val api = AgentApi("https://service.example")
    private val appCatalog = TVAppCatalogPublisher(context)
    /**
     * Persisted connection settings are reused only when they were stored for this same service
     * origin and pass readConnectionSettings. Otherwise default ConnectionSettings apply.
     */
    private val heartbeatSchedule = HeartbeatSchedule(
        readConnectionSettings(
            state.optJSONObject("connectionSettings")
                ?.takeIf { it.optString("serviceOrigin") == "https://service.example" }
        ) ?: ConnectionSettings()
    )
    /**
     * Paired means credentials exist and no reconnect is pending. A stored needsReconnect flag
     * shows the agent as unpaired from the first frame.
     */
    private var ui = AgentUi(
        active = true,
        paired = state.has("credentials") && !state.optBoolean("needsReconnect"),
        needsReconnect = state.optBoolean("needsReconnect"),
        heartbeatSeconds = heartbeatSchedule.settings.heartbeatSeconds,
        offlineAfterSeconds = heartbeatSchedule.settings.offlineAfterSeconds
    )
    /**
     * Both times are elapsedRealtime milliseconds; 0 makes the action due on the first tick.
     */
    private var nextConnectionRefresh = 0L
    private var nextInactiveSync = 0L
    /**
     * Volatile because stop() sets it from the caller's thread while the executor and overlay
     * callbacks read it.
     */
    @Volatile private var stopped = false

    /**
     * An optional message replaces the shown text. Nothing reaches AgentRuntime after stop().
     */
    private fun publish(message: String? = null) {
        message?.let { ui = ui.copy(message = it) }
        if (!stopped) AgentRuntime.update(ui)
    }

    /**
     * The stored copy is merged into `state` with adoptLatest before writing, under the same lock
     * used by authenticatedRequest, so a credential write there and this save never interleave.
     */
    private fun save() {
        synchronized(DeviceCredentialAccess.lock) {
            DeviceCredentialAccess.adoptLatest(state, stateStore.read())
            stateStore.save(state)
        }
    }

    /**
     * Timestamps come only from the server-synced clock. When clock.now yields null, this throws
     * instead of falling back to device time, and the caller's step fails.
     */
    private fun now(): String {
        val trusted = clock.now(SystemClock.elapsedRealtime()) ?: throw IllegalStateException("CLOCK_UNTRUSTED")
        return Instant.ofEpochMilli(trusted).toString()
    }

    /**
     * runCatching keeps every exception inside the task. A scheduled task that threw would not run
     * again. Failures only pick a message: an AuthRequired or PairingExpired code gets its own
     * text, and anything else gets a generic retry note.
     */
    fun start() {
        executor.scheduleWithFixedDelay({ if (!stopped) runCatching { tick() }
            .onFailure { error -> publish(
                when ((error as? AgentHttpError)?.code) {
                    "AUTH_REQUIRED" -> tvText("家庭连接已失效；本机约定继续有效。")
                    "PAIRING_EXPIRED" -> tvText("配对码已过期，请重新生成。")
                    else -> tvText("连接暂未完成，将自动重试。请检查服务是否可达。")
                }
            ) } }, 0, 2, TimeUnit.SECONDS)
    }

    /**
     * Wraps authenticatedRequest with timing telemetry. Telemetry errors are ignored, the original
     * error is rethrown, and the last argument records whether the failure was an IOException.
     */
    private fun authenticated(method: String, path: String, body: JSONObject? = null): JSONObject {
        val started = SystemClock.elapsedRealtime()
        return try {
            authenticatedRequest(method, path, body).also {
                runCatching { ProductTelemetry.get(context).requestResult(categoryOnSuccess(path), SystemClock.elapsedRealtime() - started, "succeeded", false) }
            }
        } catch (error: Throwable) {
            runCatching { ProductTelemetry.get(context).requestResult(categoryOnError(path), SystemClock.elapsedRealtime() - started, "failed", error is IOException) }
            throw error
        }
    }

    /**
     * Buckets a path by the first matching substring, so order matters. For example,
     * "/v1/device/commands/x/media" gives reminder, "/v1/device/control-state" and
     * "/v1/device/manual-lock/report" give remote_control, and "/v1/device/connection-settings"
     * falls through to app.
     */
    private fun categoryOnError(path: String): String = when {
        "heartbeat" in path || "/sync" in path -> "connection"
        "pairing" in path -> "pairing"
        "/commands" in path -> "reminder"
        "control" in path || "lock" in path || "relief" in path || "viewer" in path -> "remote_control"
        "usage" in path -> "usage_report"
        else -> "app"
    }

    /**
     * Uses the same ordered substring mapping for successful requests. For example,
     * "/v1/device/sync?adminPassword=1" matches "/sync" and counts as connection.
     */
    private fun categoryOnSuccess(path: String): String = when {
        "heartbeat" in path || "/sync" in path -> "connection"
        "pairing" in path -> "pairing"
        "/commands" in path -> "reminder"
        "control" in path || "lock" in path || "relief" in path || "viewer" in path -> "remote_control"
        "usage" in path -> "usage_report"
        else -> "app"
    }

    /**
     * The request, any refresh and the retry all run inside the credential lock, so only one
     * refresh happens at a time and the retry uses the new token. The retry is not refreshed
     * again; its failure propagates.
     */
    private fun authenticatedRequest(method: String, path: String, body: JSONObject?): JSONObject {
        // Assigned inside the synchronized block, which either sets it or throws.
        var response: JSONObject? = null
        synchronized(DeviceCredentialAccess.lock) {
            DeviceCredentialAccess.adoptLatest(state, stateStore.read())
            val credentials = state.getJSONObject("credentials")
            // A rejected access token is refreshed once and the request is retried.
            response = try { api.request(method, path, body, credentials.getString("accessToken")) }
            catch (error: AgentHttpError) {
                // Only a 401 triggers a refresh; every other HTTP error goes straight to the
                // caller.
                if (error.status != 401) throw error
                val refreshed = try {
                    api.request("POST", "/v1/auth/refresh",
                        JSONObject().put("refreshToken", credentials.getString("refreshToken")))
                } catch (refresh: AgentHttpError) {
                    // Only a rejected refresh token ends the cloud link. Other refresh errors
                    // propagate and leave the credentials untouched for the next attempt.
                    if (refresh.status == 401) {
                        interrupt("CLOUD_AUTHORITY_LOST")
                        state.put("needsReconnect", true); save()
                        ui = ui.copy(family = "", paired = false,
                            needsReconnect = true, television = "")
                        publish(tvText("请家长验证密码后重新连接家庭。"))
                    }
                    throw refresh
                }
                // The refresh response must carry all three fields, or get() throws. They are
                // written into the credentials object held inside `state`, so save() persists
                // them.
                for (key in listOf("accessToken", "refreshToken", "expiresAt")) {
                    credentials.put(key, refreshed.get(key))
                }
                // The revision is raised with each refresh before saving.
                state.put("credentialsRevision", state.optLong("credentialsRevision") + 1)
                save()
                api.request(method, path, body, credentials.getString("accessToken"))
            }
        }
        return response!!
    }

    /**
     * Runs in this order: reconnect check, pairing, connection and heartbeat, PIN recovery state,
     * hardware report, then snapshot-driven work. Any exception thrown past a step ends the tick,
     * and start() shows a message.
     */
    private fun tick() {
        // A lost cloud link makes no network calls until repair() runs; local rules stay in force.
        if (state.optBoolean("needsReconnect")) {
            local.revokeViewer()
            publish(tvText("家庭连接已失效；本机约定继续有效。"))
            return
        }
        // Without credentials, only the pairing flow runs.
        if (!state.has("credentials")) return pairTick()
        connectionTick()
        // Failures of the recovery-state report are ignored so the rest of the tick proceeds.
        runCatching {
            authenticated("POST", "/v1/device/pin-recovery/state", pins.recoveryState())
        }
        // Hardware facts are reported when consent changes or after 24 hours;
        // attempts are spaced at least 60 seconds apart.
        val hardwareConsent = DeviceHardware.identifierConsent(context)
        // The hardware report runs when consent changed or a day has passed since the last
        // success. lastHardwareReport starts at 0, and hardwareConsent starts null. A failed
        // attempt waits 60 s (for example, a failure at 500000 ms retries at 560000 ms). Success
        // resets the wait to 0.
        val now = SystemClock.elapsedRealtime()
        if (now >= nextHardwareReport && (
                hardwareConsent != this.hardwareConsent || now - lastHardwareReport >= 24L * 60L * 60L * 1000L
            )
        ) {
            nextHardwareReport = now + 60_000L
            runCatching { authenticated("PUT", "/v1/device/hardware", DeviceHardware.collect(context)) }
                .onSuccess { this.hardwareConsent = hardwareConsent; lastHardwareReport = now; nextHardwareReport = 0L }
            // A 401 on the refresh during the hardware call may have set needsReconnect; nothing
            // else should use the lost credentials.
            if (state.optBoolean("needsReconnect")) return
        }
        val observedAt = SystemClock.elapsedRealtime()
        // While authority is allowed, a snapshot is polled every tick. Otherwise it is polled at
        // most every 30 s. For example, an inactive poll at 100000 ms sets the next for 130000 ms.
        if (authority.allowed() || observedAt >= nextInactiveSync) {
            nextInactiveSync = if (authority.allowed()) 0L else observedAt + 30_000L
            val snapshot = deviceSnapshot()
            // Entitlement is applied against the request's elapsed time, the earlier bound of when
            // the server produced it.
            snapshot.optJSONObject("serviceEntitlement")?.let {
                authority.apply(it, snapshot.getLong("_timeRequestElapsed"))
            }
            features = snapshot.getJSONObject("features")
            // A reminder already on screen is ended when the new feature flags no longer allow its
            // content.
            if (displaying != null && displayingContent?.let { featureAllowed(it) } == false) {
                interrupt("FEATURE_DISABLED")
            }
            // Media reminders are re-checked every sync. 403 and 404 end the display, and any
            // other error aborts the tick.
            if (displaying != null && displayingKind != "TEXT") {
                try {
                    authenticated("GET", "/v1/device/commands/$displaying/media?check=1")
                } catch (error: AgentHttpError) {
                    if (error.status !in listOf(403, 404)) throw error
                    interrupt("MEDIA_REVOKED_OR_EXPIRED")
                }
            }
            // The server time is paired with the request and response elapsed times. A rejected
            // sync aborts the tick before any time-dependent work.
            if (!clock.sync(Instant.parse(snapshot.getString("serverTime")).toEpochMilli(),
                    snapshot.getLong("_timeRequestElapsed"), snapshot.getLong("_timeResponseElapsed"))) {
                throw IllegalStateException("Check failed.")
            }
            // Only the change from unreachable to reachable is published; staying reachable just
            // updates the fields.
            val wasReachable = ui.serverReachable == true
            ui = ui.copy(serverReachable = true, lastServerContactElapsedMs = snapshot.getLong("_timeResponseElapsed"))
            if (!wasReachable) publish()

            val credentials = state.getJSONObject("credentials")
            val deviceId = credentials.getString("deviceId")
            // A missing timeSettings block falls back to revision 0 for this device; a missing
            // revision inside it reads as -1.
            val timeSettings = snapshot.optJSONObject("timeSettings")?.let {
                DeviceTimeSettings.fromWire(deviceId, it.optLong("revision", -1L),
                    it.optString("timezone"))
            } ?: DeviceTimeSettings(deviceId, 0)
            // Missing protocol versions default to 0.
            local.usageProtocol(
                deviceId,
                snapshot.optInt("usageContinuityVersion", 0),
                snapshot.optInt("usageObservationVersion", 0)
            )
            local.syncTime(
                Instant.parse(snapshot.getString("serverTime")).toEpochMilli(),
                snapshot.getLong("_timeRequestElapsed"),
                snapshot.getLong("_timeResponseElapsed"),
                timeSettings
            )
            // Rule editing stays available unless the features explicitly disable it.
            local.viewerAvailability(features.optBoolean("ruleEditing", true))
            snapshot.optJSONObject("viewerPreferences")?.let(local::cacheViewerPreferences)
            // Once per agent lifetime, and again after repair(), each journal entry returned by
            // interrupted() gets an UNKNOWN receipt.
            if (!recovered) {
                journal.interrupted().forEach { receipt(it, "UNKNOWN", "PROCESS_INTERRUPTED") }
                recovered = true
            }
            // A pending boot event is queued once, and the boot identity records that it was
            // enqueued.
            boot.pendingBoot()?.let {
                journal.event(it)
                boot.bootEnqueued()
            }
            // AGENT_ONLINE is queued once per lifetime; repair() clears the flag.
            if (!onlineEnqueued) {
                journal.event(boot.event("AGENT_ONLINE", now()))
                onlineEnqueued = true
            }
            val overlayAvailability = OverlayAccess.capture(context)
            val overlayPermission = overlayAvailability.allowed
            // Both permissions share one key, for example "true:false", so a change in either
            // triggers a new capability report.
            val playerPermission = "${player.permitted()}:${usageGranted(context)}"
            val speechCapabilityKey = speech.capabilityKey()
            val quotaSupported = snapshot.optInt("childQuotaVersion") >= 1
            // If reportCapabilities throws, the last-seen keys stay unchanged and the exception
            // ends the tick, so the report is tried again next time.
            if (!capSent || lastOverlayPermission != overlayPermission ||
                lastPlayerPermission != playerPermission ||
                lastSpeechKey != speechCapabilityKey || lastOverlayBackendKey != overlayAvailability.key ||
                lastChildQuotaSupported != quotaSupported
            ) {
                capSent = reportCapabilities(overlayPermission, overlayAvailability.enhanced, quotaSupported)
                lastOverlayPermission = overlayPermission
                lastPlayerPermission = playerPermission
                lastSpeechKey = speechCapabilityKey
                lastOverlayBackendKey = overlayAvailability.key
                lastChildQuotaSupported = quotaSupported
            }
            // A grant for the challenge whose completion was just reported is not offered again.
            val activePinCompletion = recovery.pendingCompletion()
            activePinCompletion?.let { (id, body) ->
                try {
                    authenticated("POST", "/v1/device/pin-resets/$id/complete", body)
                    recovery.acknowledged(id)
                } catch (error: AgentHttpError) {
                    if (error.status !in listOf(400, 403, 404, 409, 410, 422)) throw error
                    recovery.acknowledged(id)
                    val degraded = boot.event("CONTROL_DEGRADED", now())
                        .put("reasonCode", "PIN_RESET_RECEIPT_NOT_CONFIRMED")
                    journal.event(degraded)
                }
            }
            // The clock was synced earlier in this tick. A progress report failure is ignored.
            snapshot.getJSONObject("pinReset").optJSONObject("grant")
                ?.takeUnless { it.getString("challengeId") == activePinCompletion?.first }?.let { grant ->
                    recovery.offer(grant, clock.now(SystemClock.elapsedRealtime())!!, deviceId)
                    recovery.progress("RECEIVED")?.let { (id, body) ->
                        runCatching { authenticated("POST", "/v1/device/pin-resets/$id/progress", body) }
                    }
                }
            // An applied administrator password change discards any pending cloud grant.
            runCatching {
                snapshot.optJSONObject("adminPasswordChange")?.let {
                    if (pins.applyAdminPassword(deviceId, it, now())) recovery.discardCloudGrant()
                }
                pins.adminPasswordReceipt(deviceId)?.let { (id, appliedAt) ->
                    try {
                        authenticated(
                            "POST",
                            "/v1/device/admin-password-changes/$id/complete",
                            JSONObject().put("appliedAt", appliedAt)
                        )
                        pins.acknowledgeAdminPassword(id)
                    } catch (error: AgentHttpError) {
                        if (error.status != 404) throw error
                        pins.acknowledgeAdminPassword(id)
                    }
                }
            }
            // manualLock is required, and getJSONObject throws without it. Relief and viewer mode
            // are optional.
            local.applyManualLock(snapshot.getJSONObject("manualLock"))
            snapshot.optJSONObject("viewingRelief")?.let(local::applyViewingRelief)
            snapshot.optJSONObject("viewerMode")?.let(local::applyViewerMode)
            // Each queued relief report is sent without its deviceScope field; the body is a copy,
            // and the original event is acknowledged. Listed permanent statuses drop the report
            // with a degraded event. Other errors end the tick and leave the remaining reports
            // queued in order.
            for (event in local.pendingReliefReports()) {
                val body = JSONObject(event.toString()).also { it.remove("deviceScope") }
                try {
                    authenticated("POST", "/v1/device/viewing-relief/report", body)
                    local.acknowledgeReliefReport(event)
                } catch (error: AgentHttpError) {
                    if (error.status !in listOf(400, 403, 404, 409, 410, 422)) throw error
                    local.acknowledgeReliefReport(event)
                    val degraded = boot.event("CONTROL_DEGRADED", now())
                        .put("reasonCode", "RELIEF_REPORT_NOT_CONFIRMED")
                    journal.event(degraded)
                }
            }
            // Manual-lock reports follow the same copy, strip, acknowledge and degrade rules as
            // relief reports.
            for (event in local.pendingManualReports()) {
                val body = JSONObject(event.toString()).also { it.remove("deviceScope") }
                try {
                    authenticated("POST", "/v1/device/manual-lock/report", body)
                    local.acknowledgeManualReport(event)
                } catch (error: AgentHttpError) {
                    if (error.status !in listOf(400, 403, 404, 409, 410, 422)) throw error
                    local.acknowledgeManualReport(event)
                    val degraded = boot.event("CONTROL_DEGRADED", now())
                        .put("reasonCode", "LOCK_REPORT_NOT_CONFIRMED")
                    journal.event(degraded)
                }
            }
            // controlPolicy is required; the profile and settings inside it are optional.
            val controlPolicy = snapshot.getJSONObject("controlPolicy")
            controlPolicy.optJSONObject("profile")?.let {
                val familyName = it.optString("familyName")
                val tvName = it.optString("name")
                ui = ui.copy(
                    family = familyName,
                    television = tvName
                )
                // The name is persisted only when it changes. newPairing() reuses it as the device
                // name after a repair.
                if (state.optString("lastTVName") != it.optString("name")) {
                    state.put("lastTVName", it.optString("name")); save()
                }
            }
            // A present settings block must carry all three limits and the policy revision. A
            // plan, arrangement or quota that fails to decode throws and ends the tick before the
            // rules change.
            controlPolicy.optJSONObject("settings")?.let {
                local.applyRemote(
                    controlPolicy.getLong("revision"),
                    it.getLong("dailySeconds"),
                    it.getLong("weeklySeconds"),
                    it.getLong("continuousSeconds"),
                    it.optJSONObject("plan")?.let { encoded ->
                        protocolJson.decodeFromString<ViewingPlan>(encoded.toString())
                    },
                    it.optJSONObject("arrangement")?.let { encoded ->
                        protocolJson.decodeFromString<RuleArrangement>(encoded.toString())
                    },
                    it.optJSONObject("childQuota")?.let { encoded ->
                        protocolJson.decodeFromString<ChildQuotaPolicy>(encoded.toString())
                    }
                )
            }
            val diagnostics = local.status()
            // Fields the server's protocol versions do not accept are removed before any report.
            if (snapshot.optInt("usageDiagnosticsVersion") < 1) diagnostics.remove("usageCollection")
            if (snapshot.optInt("childQuotaVersion") < 1) diagnostics.remove("todayChildQuotaActive")
            // Readiness telemetry uses -1 when either revision is missing; failures are ignored.
            runCatching {
                snapshot.optJSONObject("serviceEntitlement")?.let {
                    ProductTelemetry.get(context).readiness(
                        it.optString("state", "UNKNOWN"), it.optBoolean("available"),
                        it.optBoolean("controlEnabled"), authority.allowed(),
                        if (controlPolicy.has("revision")) controlPolicy.getLong("revision") else -1,
                        if (diagnostics.has("appliedRevision")) diagnostics.getLong("appliedRevision") else -1
                    )
                }
            }
            // The report key is computed before bootId, elapsedMs and observedAt are added, so
            // those changing values do not make a report look new.
            val controlElement = protocolJson.parseToJsonElement(diagnostics.toString()) as JsonObject
            val controlKey = controlReportKey(controlElement)
            // A report is considered only once the status includes pinConfigured, and the schedule
            // decides whether this key is due.
            val controlReportDue = diagnostics.has("pinConfigured") &&
                controlReportSchedule.due(SystemClock.elapsedRealtime(), controlKey)
            if (controlReportDue) {
                diagnostics.put("bootId", boot.id)
                    .put("elapsedMs", SystemClock.elapsedRealtime())
                    .put("observedAt", now())
                authenticated("PUT", "/v1/device/control-state", diagnostics)
                // Success is recorded only after the PUT returns; a failure throws out of the tick
                // and the report stays due.
                controlReportSchedule.succeeded(SystemClock.elapsedRealtime(), controlKey)
            }
            // Earlier receipts and events upload before new commands add more.
            flush()
            appCatalog.sync(snapshot)
            val commands = snapshot.getJSONObject("commands").getJSONArray("items")
            // Once one command is on screen, the rest wait for a later tick.
            for (i in 0 until commands.length()) {
                if (displaying != null || stopped) break
                val command = protocolJson.decodeFromString<Command>(commands.getJSONObject(i).toString())
                val credentialsNow = state.getJSONObject("credentials")
                // A command addressed to another device or family aborts the tick before it is
                // journaled.
                if (command.deviceId != credentialsNow.getString("deviceId") ||
                    command.familyId != credentialsNow.getString("familyId")
                ) throw IllegalStateException("Check failed.")

                // NEW gets a RECEIVED receipt first. NEW and RECEIVED both proceed to execution or
                // an inactive-service rejection. Any other result is skipped.
                val accepted = journal.accept(command)
                if (accepted == "NEW") receipt(command.commandId, "RECEIVED")
                if (accepted in listOf("NEW", "RECEIVED")) {
                    if (authority.allowed()) execute(command)
                    else receipt(command.commandId, "REJECTED", "SERVICE_INACTIVE")
                }
            }
            // Uploads the receipts written by this round of commands.
            flush()
            snapshot.optJSONObject("viewerMode")?.let {
                local.prepareViewerRecovery(it)
                // When viewer reports remain or fail, the tick ends here, skipping usage uploads
                // and the status message.
                if (!flushViewerReports(controlReportDue)) return
            }
            // Upload at most five pending usage blocks per round.
            for (attempt in 0 until 5) {
                // Credentials are re-read each attempt, since an upload may have refreshed them.
                val usageDeviceId = state.getJSONObject("credentials").getString("deviceId")
                val usage = journal.pendingUsage(usageDeviceId, clock.now(SystemClock.elapsedRealtime())) ?: break
                // Stop at a block the server's observation version cannot accept.
                if (!UsageWireEncoder.canUpload(protocolJson.parseToJsonElement(usage.payload.toString()) as JsonObject, snapshot.optInt("usageObservationVersion", 0))) break
                try {
                    authenticated("POST", "/v1/device/events", JSONObject().put("items", JSONArray().put(usage.payload)))
                    journal.acknowledgeUsage(usage.id)
                } catch (error: AgentHttpError) {
                    // Only 400, 409 and 422 are treated as permanent; other errors end the tick
                    // with the block still queued.
                    if (error.status !in listOf(400, 409, 422)) throw error
                    // A permanently rejected block is marked with the server's reason so the queue moves on.
                    journal.acknowledgeUsage(usage.id, true, "SERVER_${error.status}_${error.code}")
                }
            }
            // The status text is left alone while a reminder is on screen.
            if (displaying == null) publish(
                if (authority.allowed()) tvText("家庭已连接，正在等待新的文字提醒。")
                else tvText("完整服务已暂停，配置已保留。请在家长手机检查权益并确认恢复。")
            )
        }
    }

    /**
     * Sends up to eight queued viewer reports, or a single heartbeat when none are queued and the
     * control report was due. It returns false on any failure or when more than eight were queued.
     * For example, with 10 queued, 8 are sent, it returns false, and the next tick sends the rest.
     */
    private fun flushViewerReports(heartbeatDue: Boolean): Boolean {
        val pending = local.pendingViewerReports()
        // Without queued reports, a due heartbeat is sent in their place.
        val batch = (if (pending.isEmpty() && heartbeatDue) listOfNotNull(local.viewerHeartbeat()) else pending).take(8)
        for (report in batch) {
            val body = JSONObject(report.toString()).also { it.remove("deviceScope") }
            try {
                authenticated("POST", "/v1/device/viewer-mode/report", body)
                local.acknowledgeViewerReport(report)
            } catch (error: AgentHttpError) {
                val failure = viewerReportFailure(error.status, error.code)
                // RETRY leaves the report queued. Other outcomes close it out, passing whether it
                // needs reconciling, and add a degraded event. Either way the batch stops.
                if (failure != ViewerReportFailure.RETRY) {
                    local.failViewerReport(report, error.code, failure == ViewerReportFailure.RECONCILE)
                    val degraded = boot.event("CONTROL_DEGRADED", now())
                        .put("reasonCode", "VIEWER_REPORT_NOT_CONFIRMED")
                    journal.event(degraded)
                }
                return false
            } catch (error: IOException) {
                // A network failure keeps the report queued for the next tick.
                return false
            }
        }
        return pending.size <= 8
    }

    /**
     * These one-time and hardware-report fields are read and written only by tick() and repair()
     * on the executor.
     */
    private var recovered = false
    private var onlineEnqueued = false
    private var hardwareConsent: Boolean? = null
    private var nextHardwareReport = 0L
    private var lastHardwareReport = 0L
    /**
     * Only the sync path gets adminPassword=1. The predicate tells DeviceSyncClient which errors
     * are 404 or 405 AgentHttpErrors.
     */
    private val syncClient = DeviceSyncClient(
        { path ->
            authenticated("GET", if (path == "/v1/device/sync") "$path?adminPassword=1" else path).toString()
        },
        SystemClock::elapsedRealtime,
        { error -> error is AgentHttpError && error.status in listOf(404, 405) }
    )

    // Polls the device snapshot and attaches the request and response times; a network failure marks the server unreachable.
    private fun deviceSnapshot(): JSONObject {
        // Only a network failure marks the server unreachable; HTTP errors propagate unchanged.
        val sync = try {
            syncClient.poll()
        } catch (error: IOException) {
            ui = ui.copy(serverReachable = false)
            throw error
        }
        // The underscore-prefixed times travel with the snapshot to clock sync and entitlement
        // handling.
        return JSONObject(sync.payload.toString())
            .put("_timeRequestElapsed", sync.requestElapsed)
            .put("_timeResponseElapsed", sync.responseElapsed)
    }

    /**
     * Returns null unless all three fields are whole numbers and within range. For example, 300.5
     * fails because getDouble gives 300.5 while getLong gives 300. Heartbeat 30 fails the 60..3600
     * range, and offline 200000 fails 120..86400.
     */
    private fun readConnectionSettings(json: JSONObject?): ConnectionSettings? {
        return runCatching {
            require(json != null)
            listOf("revision", "heartbeatSeconds", "offlineAfterSeconds").forEach {
                require(json.get(it) is Number && json.getDouble(it) == json.getLong(it).toDouble())
            }
            val heartbeatLong = json.getLong("heartbeatSeconds"); val offlineLong = json.getLong("offlineAfterSeconds")
            require(heartbeatLong in 60..3600 && offlineLong in 120..86400)
            ConnectionSettings(json.getLong("revision"), heartbeatLong.toInt(), offlineLong.toInt())
                .takeIf(ConnectionSettings::valid)
        }.getOrNull()
    }

    /**
     * Settings are persisted, with the origin, only when heartbeatSchedule.apply accepts them.
     * That stored copy is what the constructor reuses on the next start.
     */
    private fun applyConnectionSettings(json: JSONObject?) {
        val settings = readConnectionSettings(json) ?: return
        if (!heartbeatSchedule.apply(settings)) return
        state.put("connectionSettings", JSONObject()
            .put("serviceOrigin", "https://service.example").put("revision", settings.revision)
            .put("heartbeatSeconds", settings.heartbeatSeconds)
            .put("offlineAfterSeconds", settings.offlineAfterSeconds))
        save()
        ui = ui.copy(heartbeatSeconds = settings.heartbeatSeconds, offlineAfterSeconds = settings.offlineAfterSeconds)
    }

    /**
     * Settings are refreshed at most once a minute, with failures ignored. The heartbeat runs only
     * when the schedule says it is due. Any heartbeat failure is absorbed here, so the tick
     * continues.
     */
    private fun connectionTick() {
        val now = SystemClock.elapsedRealtime()
        if (now >= nextConnectionRefresh) {
            nextConnectionRefresh = now + 60_000L
            runCatching { applyConnectionSettings(authenticated("GET", "/v1/device/connection-settings")) }
        }
        if (!heartbeatSchedule.due(SystemClock.elapsedRealtime())) return
        try {
            val powerManager = context.getSystemService(PowerManager::class.java)
            // The display counts as on when any display reports STATE_ON.
            val displayOn = context.getSystemService(DisplayManager::class.java).displays.any {
                it.state == Display.STATE_ON
            }
            val response = authenticated("POST", "/v1/device/heartbeat", JSONObject()
                .put("bootId", boot.id)
                .put("elapsedMs", SystemClock.elapsedRealtime())
                .put("screenInteractive", powerManager.isInteractive)
                .put("displayOn", displayOn))
            // Settings returned with the heartbeat are applied before the success is recorded, so
            // the next due time uses them.
            applyConnectionSettings(response.optJSONObject("settings"))
            heartbeatSchedule.succeeded(SystemClock.elapsedRealtime())
            ui = ui.copy(
                heartbeatSeconds = heartbeatSchedule.settings.heartbeatSeconds,
                offlineAfterSeconds = heartbeatSchedule.settings.offlineAfterSeconds,
                lastHeartbeatAt = response.optString("serverTime"), serverReachable = true,
                lastServerContactElapsedMs = SystemClock.elapsedRealtime()
            )
        } catch (_: Exception) {
            // Marks the server unreachable and lets the schedule apply its failure timing.
            ui = ui.copy(serverReachable = false)
            publish()
            heartbeatSchedule.failed(SystemClock.elapsedRealtime())
        }
    }

    /**
     * Polls the pairing with its challenge token. An expired pairing is replaced.
     * WAITING_TV_CONFIRM stores the familyId that confirm() signs. A stored confirmation is
     * resubmitted instead of polling.
     */
    private fun pairTick() {
        if (!state.has("pairing")) newPairing()
        val pairing = state.getJSONObject("pairing")
        if (state.has("confirmation")) return submitConfirmation()
        val status = api.request(
            "GET",
            "/v1/pairings/${pairing.getString("pairingId")}",
            token = pairing.getString("challengeToken")
        )
        if (status.optString("state") == "EXPIRED") {
            newPairing()
            publish(tvText("旧配对码已过期，已自动生成新的配对码。"))
            return
        }
        ui = ui.copy(
            pairingCode = pairing.getString("displayCode"),
            family = status.optString("familyName"),
            needsConfirm = status.optString("state") == "WAITING_TV_CONFIRM"
        )
        if (ui.needsConfirm) {
            pairing.put("familyId", status.getString("familyId")); save()
        }
        publish(
            when {
                status.optString("state") == "EXPIRED" -> tvText("配对码已过期，请重新生成。")
                ui.needsConfirm -> tvText("请核对家庭名称，确认后才会允许家长发送提醒。")
                else -> tvText("在家长 App 中添加电视，输入这里的 8 位配对码。")
            }
        )
    }

    /**
     * Creates a pairing with a 32-byte random nonce, URL-safe Base64 without padding or wraps. The
     * nonce is kept in the stored response because confirm() signs it.
     */
    private fun newPairing() {
        val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
        val pairing = JSONObject()
            .put("devicePublicKey", stateStore.publicKey())
            .put("nonce", nonce)
        // The name falls back from the last server-given name, to an emulator label when the model
        // contains "sdk", to the model cut to 100 characters.
        val tvName = state.optString("lastTVName").takeIf(String::isNotBlank)
            ?: if (Build.MODEL.contains("sdk")) tvText("本地 Android TV 模拟器")
            else Build.MODEL.take(100)
        val response = api.request("POST", "/v1/pairings", pairing
            .put("deviceName", tvName)
            .put("apiLevel", Build.VERSION.SDK_INT)
            .put("serviceEntitlementVersion", 1)
            .put("hardware", DeviceHardware.collect(context)))
        // Any stored confirmation belonged to the previous pairing, so it is dropped with the new
        // one saved.
        response.put("nonce", nonce); state.put("pairing", response); state.remove("confirmation"); save()
        runCatching { ProductTelemetry.get(context).pairingResult("pending", true) }
        ui = ui.copy(pairingCode = response.getString("displayCode"), family = "", needsConfirm = false)
    }
    fun speechStatus() = JSONObject().put("reason", speech.reason)
        .put("languages", JSONArray(speech.languages)).put("engineCount", speech.engineCount)

    fun refreshSpeech() {
        speech.refresh()
    }

    /**
     * Runs only with a valid admin session and a pending reconnect. It clears cloud state and
     * queues while keeping local rules. It also resets the one-time flags, so after re-pairing the
     * online event, recovery receipts, capabilities and control report are sent again.
     */
    fun repair() {
        executor.execute {
            if (!AdminSession.valid()) return@execute publish(tvText("请重新打开电视应用并验证密码。"))
            if (!state.optBoolean("needsReconnect")) return@execute
            interrupt("CLOUD_AUTHORITY_LOST")
            journal.discardCloudQueue(); recovery.discardCloudGrant(); local.resetRemoteRevisionForRepair()
            listOf("credentials", "pairing", "confirmation", "pendingCapabilities", "capabilityRevision", "needsReconnect")
                .forEach(state::remove)
            save(); capSent = false; recovered = false; onlineEnqueued = false; controlReportSchedule.reset()
            ui = AgentUi(active = true, message = tvText("已开始重新配对，原有密码、用量和锁定保留。"))
            runCatching { newPairing(); pairTick() }.onFailure {
                publish(tvText("新配对码暂未生成，请稍后再试。"))
            }
        }
    }

    /**
     * A new code is generated only while unpaired.
     */
    fun renew() = executor.execute {
        if (!state.has("credentials")) runCatching { publish(tvText("正在更新配对码…")); newPairing(); pairTick() }
            .onFailure { publish(tvText("新配对码暂未生成，请稍后再试。")) }
    }

    /**
     * The message joins the fixed prefix, pairing id, nonce, family id and expiry with newlines
     * before signing. The body and a fresh idempotency key are saved before sending, so retries
     * from here or pairTick resend the identical request.
     */
    fun confirm() {
        executor.execute {
            runCatching {
                if (state.has("credentials") || !ui.needsConfirm) return@runCatching
                val pairing = state.getJSONObject("pairing")
                if (!state.has("confirmation")) {
                    val message = listOf("tvinfo-pair-v1", pairing.getString("pairingId"),
                        pairing.getString("nonce"), pairing.getString("familyId"),
                        pairing.getString("expiresAt")).joinToString("\n")
                    val body = JSONObject()
                        .put("familyId", pairing.getString("familyId"))
                        .put("challengeToken", pairing.getString("challengeToken"))
                        .put("signature", stateStore.sign(message))
                        .put("confirmed", true)
                    state.put("confirmation", JSONObject().put("idempotency", UUID.randomUUID().toString()).put("body", body)); save()
                }
                submitConfirmation()
            }.onFailure { publish(tvText("确认结果尚未收到，将使用原请求重试。")) }
        }
    }

    /**
     * An expired or rejected confirmation clears the pairing and starts a new one. Other errors
     * propagate with the confirmation kept for retry. On success, the whole response becomes the
     * stored credentials.
     */
    private fun submitConfirmation() {
        val pairing = state.getJSONObject("pairing")
        val confirmation = state.getJSONObject("confirmation")
        val credentials = try { api.request("POST",
            "/v1/pairings/${pairing.getString("pairingId")}/confirm",
            confirmation.getJSONObject("body"), pairing.getString("challengeToken"),
            confirmation.getString("idempotency"))
        } catch (error: AgentHttpError) {
            if (!pairingConfirmationExpired(error.status, error.code)) throw error
            state.remove("confirmation"); state.remove("pairing"); save()
            ui = ui.copy(pairingCode = "", family = "", needsConfirm = false)
            publish(tvText("配对码已过期，请重新生成。"))
            newPairing(); publish(); return
        }
        state.put("credentials", credentials); state.remove("pairing"); state.remove("confirmation"); save()
        authority.pairingChanged(credentials)
        runCatching { ProductTelemetry.get(context).pairingResult("succeeded") }
        ui = ui.copy(pairingCode = "", paired = true, needsConfirm = false)
        publish(tvText("家庭连接已确认。请在手机上刷新状态。"))
    }

    /**
     * Sends the pending report if one exists, otherwise a new one. The return value tells whether
     * the report the server accepted still matches the current capabilities.
     */
    private fun reportCapabilities(overlayPermission: Boolean, enhancedOverlay: Boolean, quotaSupported: Boolean): Boolean {
        fun cap(state: String, reason: String, scopes: List<String> = emptyList()) = JSONObject()
            .put("state", state)
            .put("reason", reason)
            .put("scopes", JSONArray(scopes))
            .put("observedAt", now())
        // Compares state, reason and the scopes array text, so a reordered scope list counts as
        // changed.
        fun presentationCurrent(sent: JSONObject, current: JSONObject, key: String): Boolean {
            val reported = sent.optJSONObject(key) ?: return false
            val expected = current.getJSONObject(key)
            if (!listOf("state", "reason").all { reported.optString(it) == expected.optString(it) }) return false
            return reported.optJSONArray("scopes")?.toString() == expected.optJSONArray("scopes")?.toString()
        }
        // A missing array reads as an empty set.
        fun featureValues(key: String, json: JSONObject): Set<String> =
            json.optJSONArray(key)?.let { array -> (0 until array.length()).map(array::getString).toSet() } ?: emptySet()
        fun featuresCurrent(sent: JSONObject, current: JSONObject, key: String) =
            capabilityFeaturesCurrent(featureValues(key, sent), featureValues(key, current))
        // A pending report keeps its revision. Otherwise the next is stored plus one; for example,
        // capabilityRevision 4 gives 5.
        val revision = state.optJSONObject("pendingCapabilities")?.getLong("revision")
            ?: (state.optLong("capabilityRevision", 0L) + 1)
        // A pending report is resent unchanged until the server accepts it; the return
        // value tells whether what was sent still matches the current capabilities.
        val capabilities = JSONObject()
            .put("revision", revision)
            .put("appVersion", "0.16.4")
            .put("apiLevel", Build.VERSION.SDK_INT)
            .put("firmware", Build.FINGERPRINT.take(200))
            .put("contentKinds", JSONArray(listOf("TEXT", "IMAGE", "AUDIO", "COMPOSITE")))
            .put("banner", cap(
                if (overlayPermission) "unverified" else "permission_required",
                when {
                    // Missing permission takes precedence over the enhanced overlay reason.
                    !overlayPermission -> "OVERLAY_PERMISSION_REQUIRED"
                    enhancedOverlay -> "ENHANCED_OVERLAY_REQUIRES_DEVICE_TEST"
                    else -> "COVERAGE_REQUIRES_DEVICE_TEST"
                },
                if (overlayPermission) listOf("APP_FOREGROUND") else emptyList()
            ))
            .put("appUsage", cap(
                if (usageGranted(context)) "unverified" else "permission_required",
                "FOREGROUND_MANAGED_TIME_NOT_VIEWER_IDENTITY",
                listOf("APP_FOREGROUND")
            ))
            .put("ackRequired", cap("unsupported", "NOT_IMPLEMENTED_IN_P1"))
            .put("timedBreak", cap("unsupported", "NOT_IMPLEMENTED_IN_P1"))
            .put("mediaMetadata", cap("unsupported", "NOT_IMPLEMENTED_IN_P1"))
            .put("textToSpeech", cap(
                if (speech.languages.isEmpty()) "unsupported" else "unverified",
                speech.reason, listOf("APP_FOREGROUND")
            ))
            .put("speechLanguages", JSONArray(speech.languages))
            .put("audio", cap(
                "unverified", "AUDIO_FOCUS_AND_DEVICE_TEST_REQUIRED", listOf("APP_FOREGROUND")
            ))
            .put("pauseResume", cap(
                if (overlayPermission && player.permitted() && usageGranted(context)) "unverified"
                else "permission_required",
                "PLAYER_SESSION_AND_FOREGROUND_REQUIRED",
                listOf("APP_FOREGROUND")
            ))
            .put("hdmi", cap("unverified", "REQUIRES_SONY_HARDWARE_TEST"))
            .put("controlRules", JSONArray(listOf(
                "WINDOWS", "APP_DAILY", "TIMED_REST", "MANUAL_LOCK", "VIEWING_RELIEF",
                "END_WARNING", "VIEWER_MODE", "VIEWER_SCHEDULE", "VIEWER_OPTIONS",
                "SERVICE_ENTITLEMENT_V1", "RULE_PLANS_V1",
                "EARLY_CHILD_WINDOW"
            ) + (if (quotaSupported) listOf("TODAY_CHILD_QUOTA") else emptyList())))
        // The new report is saved as pending before the PUT, so a failed PUT resends the same body
        // and revision later.
        val report = state.optJSONObject("pendingCapabilities") ?: capabilities.also {
            state.put("pendingCapabilities", it); save()
        }
        authenticated("PUT", "/v1/device/capabilities", report)
        // The revision becomes current only after the server accepts it; execute() rejects
        // commands built for any other revision.
        state.put("capabilityRevision", report.getLong("revision"))
        state.remove("pendingCapabilities"); save()
        val speechCurrent = report.optJSONObject("textToSpeech")?.optString("reason") == speech.reason &&
            report.optJSONArray("speechLanguages")?.toString() == JSONArray(speech.languages).toString()
        // False makes tick() report again, which builds a fresh report at the next revision.
        return report.optString("appVersion") == "0.16.4" &&
            featuresCurrent(report, capabilities, "controlRules") &&
            featuresCurrent(report, capabilities, "contentKinds") && speechCurrent &&
            presentationCurrent(report, capabilities, "banner") &&
            presentationCurrent(report, capabilities, "pauseResume")
    }

    // Receipts are written to the journal outbox and uploaded by flush().
    private fun receipt(commandId: String, stage: String, reason: String? = null, monotonicMs: Long = SystemClock.elapsedRealtime(), observedAt: String = now()) {
        // The default observedAt calls now(), so a receipt without an explicit time throws while
        // the clock is untrusted.
        journal.receipt(commandId, stage, observedAt, boot.id, monotonicMs, reason)
    }

    /**
     * Unknown kinds use the text flag, and a missing flag counts as allowed.
     */
    private fun featureAllowed(kind: String) = features.optBoolean(
        when (kind) { "IMAGE" -> "imageReminders"; "AUDIO" -> "audioReminders"; else -> "textReminders" }, true
    )

    /**
     * A composite needs text and every media part to be allowed.
     */
    private fun featureAllowed(content: TextContent) =
        if (content.kind == "COMPOSITE") featureAllowed("TEXT") && content.mediaParts().all { featureAllowed(it.first) }
        else featureAllowed(content.kind)

    /**
     * Runs ordered checks, each ending in a receipt. A gate result of EXPIRED gives an EXPIRED
     * stage, and any other non-READY result gives REJECTED with its name.
     */
    private fun execute(command: Command) {
        if (!authority.allowed()) return receipt(command.commandId, "REJECTED", "SERVICE_INACTIVE")
        val commandId = command.commandId
        val reason = gate(command, clock.now(SystemClock.elapsedRealtime()))
        if (reason != GateResult.READY) {
            return receipt(commandId, if (reason == GateResult.EXPIRED) "EXPIRED" else "REJECTED", reason.name)
        }
        // A capability revision mismatch means the command was built against a report this device
        // no longer stands behind.
        if (!OverlayAccess.available(context) || OverlayAccess.systemUiActive() ||
            command.request.capabilityRevision != state.optLong("capabilityRevision") ||
            !context.getSystemService(PowerManager::class.java).isInteractive
        ) {
            return receipt(commandId, "REJECTED", "DISPLAY_OR_PERMISSION_UNAVAILABLE")
        }
        if (local.isBlocked()) return receipt(commandId, "REJECTED", "LOCAL_QUOTA_LOCKED")
        if (!featureAllowed(command.request.content)) return receipt(commandId, "REJECTED", "FEATURE_DISABLED")
        // The check callback throws once authority or the gate lapses. A failure is then reported
        // as EXPIRED when the gate is no longer ready, otherwise as a rejection with a feature or
        // preparation reason.
        val prepared = try { PreparedReminderMedia.prepare(
            command.request.content, command.request.presentation.displaySeconds,
            { kind -> authenticated("GET", "/v1/device/commands/$commandId/media?transport=direct&kind=$kind") },
            {
                check(authority.allowed()); check(
                    gate(command, clock.now(SystemClock.elapsedRealtime())) == GateResult.READY
                )
            }
        ) } catch (error: Exception) {
            val expired = gate(command, clock.now(SystemClock.elapsedRealtime())) != GateResult.READY
            return receipt(commandId, if (expired) "EXPIRED" else "REJECTED",
                if (!expired) {
                    if (error is AgentHttpError && error.code == "FEATURE_DISABLED") {
                        "FEATURE_DISABLED"
                    } else mediaPreparationFailure(error)
                } else "MEDIA_PREPARATION_EXPIRED")
        }
        // Media access is confirmed again after preparation, and the deadline rechecked.
        if (command.request.content.mediaParts().isNotEmpty()) {
            try {
                authenticated("GET", "/v1/device/commands/$commandId/media?check=1")
            } catch (error: Exception) {
                return receipt(commandId, "REJECTED", mediaPreparationFailure(error))
            }
            if (gate(command, clock.now(SystemClock.elapsedRealtime())) != GateResult.READY) {
                return receipt(commandId, "EXPIRED", "MEDIA_PREPARATION_EXPIRED")
            }
        }
        val decodedImage = prepared.image
        val decodedAudio = prepared.audio
        if (command.request.content.readAloud && command.request.content.speechLocale !in speech.languages) {
            return receipt(commandId, "REJECTED", "SPEECH_LANGUAGE_UNAVAILABLE")
        }
        // Authority may have lapsed while the media was being prepared.
        if (!authority.allowed()) return receipt(commandId, "REJECTED", "SERVICE_INACTIVE")
        // The authority epoch captured here lets later callbacks ignore a reminder whose authority
        // has since changed.
        val traceId = authority.epoch()
        // The intent is journaled before anything is shown, and setting displaying blocks other
        // commands until it is cleared.
        journal.intent(commandId); displaying = commandId; displayingKind = command.request.content.kind
        displayingContent = command.request.content
        // Text-only reminders count as completed; audio or speech must report completion.
        val completedWithoutMedia = decodedAudio == null && !command.request.content.readAloud
        var pauseReason: String? = null
        // Pause reminders pause the player before the overlay is drawn.
        if (command.request.presentation.mode == "PAUSE_REMINDER") {
            val paused = player.pause(boot.id)
            // A failed pause rejects with the player's reason before anything is drawn.
            if (!paused.ready) { receipt(commandId, "REJECTED", paused.reason); displaying = null; return }
            pauseLease = paused.lease; pauseReason = paused.reason
        }
        // The lock is checked again after pausing. The player is released without resuming.
        if (local.isBlocked()) {
            player.release(pauseLease, boot.id, false); pauseLease = null
            receipt(commandId, "REJECTED", "LOCAL_QUOTA_LOCKED"); displaying = null; return
        }
        // The drawn callback stamps the draw time with the synced clock and moves to the executor.
        // The failure callback resumes only while still authorised, and records FAILED only if the
        // stage is still INTENT. The last callback interrupts only if this command is still shown.
        overlay.show(command.request.content.message(), command.request.presentation.displaySeconds,
            command.request.presentation.mode == "PAUSE_REMINDER", {
            val monotonicMs = SystemClock.elapsedRealtime(); val observedAt = clock.now(monotonicMs)
                ?.let(Instant::ofEpochMilli)?.toString()
            executor.execute {
                executeDrawn(traceId, commandId, command, observedAt,
                    monotonicMs, decodedAudio, pauseReason, completedWithoutMedia)
            }
        }, {
            executor.execute {
                if (!stopped && displaying == commandId) {
                    player.release(pauseLease, boot.id, authority.allowed() && authority.epoch() == traceId && !local.isBlocked())
                    pauseLease = null
                    if (journal.stage(commandId) == "INTENT") receipt(commandId, "FAILED", "SURFACE_DRAW_FAILED")
                    displaying = null
                }
            }
        }, decodedImage) { reason -> if (!stopped) runCatching { executor.execute { if (displaying == commandId) interrupt(reason) } } }
    }

    /**
     * Ignores draws that arrive after stop, an authority change, a different command, or a stage
     * past INTENT. The gate is rechecked at the draw time.
     */
    private fun executeDrawn(traceId: Long, commandId: String, command: Command, receiptAt: String?, monotonicMs: Long, audio: ByteArray?, pauseReason: String?, completedWithoutMedia: Boolean) {
        if (stopped || !authority.allowed() || authority.epoch() != traceId || displaying != commandId ||
            journal.stage(commandId) != "INTENT"
        ) return
        if (gate(command, receiptAt?.let { Instant.parse(it).toEpochMilli() }) != GateResult.READY) {
            overlay.close()
            player.release(pauseLease, boot.id, false); pauseLease = null
            receipt(commandId, "UNKNOWN", "DEADLINE_DURING_DRAW")
            displaying = null
            return
        }
        var playbackCompleted = completedWithoutMedia
        var degradedReason: String? = null
        // The DISPLAYED receipt carries the draw time, not the time this task runs.
        receipt(commandId, "DISPLAYED", pauseReason, monotonicMs, receiptAt!!)
        publish(tvText("电视已绘制文字提醒，正在显示。"))
        // Playback callbacks act only while this reminder is still shown under the same authority epoch.
        fun dispatch(action: () -> Unit) {
            if (!stopped) runCatching {
                executor.execute {
                    if (!stopped && authority.allowed() && authority.epoch() == traceId && displaying == commandId) action()
                }
            }
        }
        val started = { dispatch { receipt(commandId, "PLAYBACK_STARTED") } }
        val completed = {
            dispatch {
                playbackCompleted = true
                receipt(commandId, "PLAYBACK_COMPLETED")
            }
        }
        val degraded = { reason: String ->
            dispatch {
                degradedReason = reason
                receipt(commandId, "DEGRADED", reason)
            }
        }
        val pauseMode = command.request.presentation.mode == "PAUSE_REMINDER"
        // Prepared audio takes precedence over reading the text aloud.
        if (audio != null) {
            reminderAudio.play(audio, pauseMode, started, completed, degraded)
        } else if (command.request.content.readAloud) {
            speech.play(command.request.content.message(), command.request.content.speechLocale,
                pauseMode, started, completed, degraded)
        }
        val displaySeconds = command.request.presentation.displaySeconds
        // The close is scheduled for the display time left since drawing. For example, 10 s drawn
        // 1200 ms ago waits 8800 ms, and any negative remainder becomes 0.
        finish = executor.schedule(Runnable {
            overlay.close {
                if (!stopped) runCatching {
                    executor.execute {
                        if (!stopped && authority.allowed() && authority.epoch() == traceId && displaying == commandId) {
                            reminderAudio.stop(); speech.stop()
                            // A player that needed no pause reports no resume. A pause reminder
                            // resumes only while still authorised, unlocked and interactive.
                            val resumeReason = when {
                                pauseReason == "PLAYER_PAUSE_NOT_NEEDED" -> "PLAYER_RESUME_NOT_NEEDED"
                                command.request.presentation.mode == "PAUSE_REMINDER" -> player.release(
                                    pauseLease, boot.id,
                                    authority.allowed() && authority.epoch() == traceId && !local.isBlocked() &&
                                        context.getSystemService(PowerManager::class.java).isInteractive
                                )
                                else -> null
                            }
                            pauseLease = null
                            // The final receipt is written only from a display stage, so an
                            // already closed command keeps its outcome.
                            if (journal.stage(commandId) in listOf("DISPLAYED", "PLAYBACK_STARTED", "PLAYBACK_COMPLETED", "DEGRADED")) {
                                // Completion also needs the full display time. For example, a 10 s
                                // reminder closing after 9.5 s is reported UNKNOWN.
                                if (degradedReason == null && playbackCompleted) {
                                    receipt(commandId,
                                        if (SystemClock.elapsedRealtime() - monotonicMs >= displaySeconds * 1000L) "COMPLETED" else "UNKNOWN",
                                        resumeReason)
                                } else {
                                    // A degraded reason wins. Otherwise the missing completion is
                                    // attributed to speech or audio.
                                    receipt(commandId, "FAILED", degradedReason
                                        ?: if (command.request.content.readAloud) "SPEECH_COMPLETION_UNCONFIRMED"
                                        else "AUDIO_COMPLETION_UNCONFIRMED")
                                }
                            }
                            displaying = null
                            publish(tvText("文字提示已结束；无法判断孩子是否看见或理解。"))
                        }
                    }
                }
            }
        }, (displaySeconds * 1000L - (SystemClock.elapsedRealtime() - monotonicMs)).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
    }

    /**
     * Tracks when the control-state report is due for a given key; repair() resets it.
     */
    private val controlReportSchedule = ControlReportSchedule()

    /**
     * Uploads up to 100 outbox items per call, one per request, in journal order. A receipt the
     * server permanently refuses is quarantined with a degraded event so later items can move. Any
     * other failure stops the flush by throwing.
     */
    private fun flush() {
        repeat(100) {
            val pending = journal.pending() ?: return
            try {
                authenticated("POST", "/v1/device/${pending.kind}", JSONObject().put("items", JSONArray().put(pending.payload)))
            } catch (error: AgentHttpError) {
                if (pending.kind != "receipts" || !permanentReceiptFailure(error.status, error.code)) throw error
                // A permanently rejected receipt is quarantined so the queue keeps moving.
                val degraded = boot.event("CONTROL_DEGRADED", now())
                    .put("reasonCode", "RECEIPT_NOT_CONFIRMED")
                journal.quarantineReceipt(pending.id, error.code, degraded)
                return@repeat
            }
            journal.acknowledge(pending.id)
        }
    }

    // Ends any reminder on screen once the local quota locks.
    fun quotaLocked() {
        // Presentation stops on the caller's thread; the receipt is written on the executor.
        overlay.close(); reminderAudio.stop(); speech.stop()
        executor.execute { interrupt("LOCAL_QUOTA_LOCKED") }
    }

    // Records screen events; an observed standby also ends the reminder on screen.
    fun signal(kind: String) {
        // Standby closes presentation at once. Events are journaled only when paired and the clock
        // is trusted, while the heartbeat schedule always learns of the screen change.
        if (kind == "STANDBY_OBSERVED") { overlay.close(); reminderAudio.stop(); speech.stop() }
        executor.execute {
            heartbeatSchedule.screenChanged()
            if (!state.has("credentials") || clock.now(SystemClock.elapsedRealtime()) == null) return@execute
            journal.event(boot.event(kind, now()))
            if (kind == "STANDBY_OBSERVED") interrupt("SCREEN_OFF_OBSERVED")
        }
    }

    /**
     * The scheduled close is cancelled without interrupting a running close. The UNKNOWN receipt
     * is written only when the clock is trusted, since receipt() would otherwise throw from now().
     */
    private fun interrupt(reason: String) {
        finish?.cancel(false); overlay.close(); reminderAudio.stop(); speech.stop()
        player.release(pauseLease, boot.id, false); pauseLease = null
        displaying?.let { if (clock.now(SystemClock.elapsedRealtime()) != null) receipt(it, "UNKNOWN", reason) }
        displaying = null
    }

    /**
     * Setting stopped first makes queued callbacks do nothing. The last queued task interrupts the
     * reminder, flushes the outbox when paired, closes the journal and shuts the executor down.
     */
    fun stop() { appCatalog.stop(); stopped = true; overlay.close(); reminderAudio.stop(); speech.close()
        executor.execute {
            interrupt("AGENT_STOPPED")
            runCatching { if (state.has("credentials")) flush() }
            journal.close()
            executor.shutdown() } }
}
