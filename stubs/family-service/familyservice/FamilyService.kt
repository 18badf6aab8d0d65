// Stand-in for the family service (a server that commands other machines, which can't be had
// here), written from the app's calls: one HTTPS server on 127.0.0.1 for service.example,
// updates.example, download.tvinfo.example, tvinfo.example and the media host under
// bj.bcebos.com, keeping the family's state in memory, with the parent's side as plain calls.
package familyservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.json.JSONArray
import org.json.JSONObject

class FamilyService(private val keyStorePath: String, private val keyStorePassword: String, val port: Int = 443) {
  private class Fail(val status: Int, val code: String) : Exception(code)
  private class Req(val method: String, val host: String, val path: String, val query: Map<String, String>,
    val exchange: HttpExchange, val body: JSONObject) {
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
  }
  private class Res(val status: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

  private val random = SecureRandom()
  private lateinit var licence: RefusingLicence
  private var server: HttpsServer? = null
  private var pool: ExecutorService? = null
  private val families = LinkedHashMap<String, String>()
  private val pairings = LinkedHashMap<String, Pairing>()
  private val devices = LinkedHashMap<String, Device>()
  private val access = HashMap<String, Pair<String, Long>>()
  private val refresh = HashMap<String, String>()
  private val releases = ArrayList<Release>()
  private val legal = HashMap<String, JSONObject>()
  /** While true the update check answers RECOMMENDATION_PAUSED. */
  @Volatile var updatesPaused = false

  // What the app sent, in order (receipts and events one item each).
  val pairingRequests = CopyOnWriteArrayList<Received>()
  val heartbeats = CopyOnWriteArrayList<Received>()
  val receipts = CopyOnWriteArrayList<Received>()
  val events = CopyOnWriteArrayList<Received>()
  val capabilities = CopyOnWriteArrayList<Received>()
  val hardware = CopyOnWriteArrayList<Received>()
  val controlStates = CopyOnWriteArrayList<Received>()
  val appCatalogs = CopyOnWriteArrayList<Received>()
  val manualLockReports = CopyOnWriteArrayList<Received>()
  val reliefReports = CopyOnWriteArrayList<Received>()
  val viewerReports = CopyOnWriteArrayList<Received>()
  val pinRecoveryStates = CopyOnWriteArrayList<Received>()
  val pinResetProgress = CopyOnWriteArrayList<Received>()
  val pinResetCompletions = CopyOnWriteArrayList<Received>()
  val adminPasswordCompletions = CopyOnWriteArrayList<Received>()

  fun start(): FamilyService {
    licence = RefusingLicence()
    val password = keyStorePassword.toCharArray()
    val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(KeyStore.getInstance(File(keyStorePath), password), password) }
    val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
    val executor = Executors.newFixedThreadPool(8).also { pool = it }
    server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), port), 64).apply {
      httpsConfigurator = HttpsConfigurator(tls)
      createContext("/") { handle(it) }
      setExecutor(executor)
      start()
    }
    return this
  }

  fun stop() {
    server?.stop(0); server = null
    pool?.shutdownNow(); pool = null
  }

  // ---- the parent's side ----

  /** Codes of pairings not yet confirmed nor expired. */
  @Synchronized fun pairingCodes(): List<String> = pairings.values.filter { it.deviceId == null && !expired(it) }.map { it.code }

  /** The family with this name joins the TV's pairing code; returns the family id. */
  @Synchronized fun joinPairing(code: String, familyName: String): String {
    require(familyName.isNotBlank())
    val pairing = pairings.values.lastOrNull { it.code == code } ?: throw IllegalArgumentException("PAIRING_NOT_FOUND")
    check(!expired(pairing)) { "PAIRING_EXPIRED" }
    check(pairing.familyId == null) { "PAIRING_ALREADY_JOINED" }
    val familyId = families.entries.firstOrNull { it.value == familyName }?.key
      ?: UUID.randomUUID().toString().also { families[it] = familyName }
    pairing.familyId = familyId
    return familyId
  }

  /** The code's 5 minutes are over now. */
  @Synchronized fun expirePairingCode(code: String) = pairings.values.filter { it.code == code }.forEach { it.expired = true }

  /** The most recently paired device that is not revoked. */
  @Synchronized fun currentDevice(): String = devices.values.lastOrNull { !it.revoked }?.id ?: throw IllegalStateException("NO_PAIRED_DEVICE")

  /** The device's access tokens expire now; its refresh token still works. */
  @Synchronized fun expireAccessTokens(deviceId: String = currentDevice()) =
    access.entries.filter { it.value.first == deviceId }.forEach { it.setValue(deviceId to 0L) }

  /** The family removes the TV: its access and refresh tokens stop working. */
  @Synchronized fun revokeDevice(deviceId: String = currentDevice()) {
    device(deviceId).revoked = true
    access.values.removeIf { it.first == deviceId }
    refresh.values.removeIf { it == deviceId }
  }

  @Synchronized fun setConnectionSettings(heartbeatSeconds: Int, offlineAfterSeconds: Int, deviceId: String = currentDevice()) {
    require(heartbeatSeconds in 60..3600 && heartbeatSeconds % 60 == 0 && offlineAfterSeconds % 60 == 0 &&
      offlineAfterSeconds in heartbeatSeconds * 2..86400)
    val d = device(deviceId)
    d.connection = JSONObject().put("revision", d.connection.getLong("revision") + 1)
      .put("heartbeatSeconds", heartbeatSeconds).put("offlineAfterSeconds", offlineAfterSeconds)
  }

  /** [name]: textReminders, imageReminders, audioReminders or ruleEditing. */
  @Synchronized fun setFeature(name: String, enabled: Boolean, deviceId: String = currentDevice()) {
    val d = device(deviceId)
    require(name in d.features)
    d.features[name] = enabled
  }

  @Synchronized fun setTimeZone(zone: String, deviceId: String = currentDevice()) {
    ZoneId.of(zone)
    val d = device(deviceId)
    d.timeSettings = JSONObject().put("revision", (d.timeSettings?.getLong("revision") ?: 0L) + 1).put("timezone", zone)
  }

  /** Viewer preferences as the parent app keeps them (requireTvPin, defaultDurationSeconds, cutoffEnabled...). */
  @Synchronized fun setViewerPreferences(preferences: JSONObject, deviceId: String = currentDevice()) {
    device(deviceId).viewerPreferences = JSONObject(preferences.toString())
  }

  /** Sets the viewing rules (plan, arrangement, childQuota in the app's wire form); returns the revision. */
  @Synchronized fun setControlPolicy(dailySeconds: Long, weeklySeconds: Long, continuousSeconds: Long = 0,
    plan: JSONObject? = null, arrangement: JSONObject? = null, childQuota: JSONObject? = null,
    deviceId: String = currentDevice()): Long {
    require(dailySeconds in 0..86_400 && weeklySeconds in 0..604_800 && (continuousSeconds == 0L || continuousSeconds in 60..14_400))
    val d = device(deviceId)
    val revision = d.policyRevision + 1
    require(childQuota == null || childQuota.optLong("revision", revision) <= revision)
    d.policySettings = JSONObject().put("dailySeconds", dailySeconds).put("weeklySeconds", weeklySeconds)
      .put("continuousSeconds", continuousSeconds).putOpt("plan", plan).putOpt("arrangement", arrangement).putOpt("childQuota", childQuota)
    d.policyRevision = revision
    return revision
  }

  /** Locks (active) or releases the TV; a lock not delivered within [deliverWithinSeconds] is dropped. Returns the lock id. */
  @Synchronized fun setManualLock(active: Boolean, durationSeconds: Int = 0, deliverWithinSeconds: Long? = null,
    deviceId: String = currentDevice()): String {
    require(if (active) durationSeconds in 1..86400 else durationSeconds == 0)
    val d = device(deviceId)
    val revision = d.manualLock.getLong("revision") + 1
    val lockId = UUID.randomUUID().toString()
    d.manualLock = JSONObject().put("revision", revision).put("lockId", lockId).put("active", active).put("durationSeconds", durationSeconds)
    if (active && deliverWithinSeconds != null) d.manualLock.put("deliverBy", iso(now() + deliverWithinSeconds * 1000))
    d.lockIds[revision] = lockId
    return lockId
  }

  /** [mode] TEMPORARY (1..86400 s), TODAY (until the device's midnight) or NONE (withdraws). Returns the grant id. */
  @Synchronized fun grantViewingRelief(mode: String, durationSeconds: Int = 0, applyWithinSeconds: Long = 120,
    deviceId: String = currentDevice()): String {
    require(mode in listOf("NONE", "TEMPORARY", "TODAY") && applyWithinSeconds > 0)
    require(if (mode == "TEMPORARY") durationSeconds in 1..86400 else durationSeconds == 0)
    val d = device(deviceId)
    val now = now()
    val revision = d.relief.getLong("revision") + 1
    val grantId = UUID.randomUUID().toString()
    val zone = d.timeSettings?.let { ZoneId.of(it.getString("timezone")) } ?: ZoneId.systemDefault()
    val expires = if (mode == "TODAY") LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
      else now + applyWithinSeconds * 1000 + durationSeconds * 1000L
    d.relief = JSONObject().put("revision", revision).put("grantId", grantId).put("mode", mode).put("durationSeconds", durationSeconds)
      .put("applyBefore", iso(now + applyWithinSeconds * 1000)).put("expiresAt", iso(expires))
    d.reliefIds[revision] = grantId
    return grantId
  }

  /** Sends a viewer mode: ADULT (900..86400 s), CHILD, SHARED or UNCONFIRMED, now or at [startsAt]. Returns the command id. */
  @Synchronized fun sendViewerMode(category: String, durationSeconds: Int = 0, startsAt: Instant? = null,
    applyWithinSeconds: Long = 120, deviceId: String = currentDevice()): String {
    require(category in listOf("ADULT", "CHILD", "SHARED", "UNCONFIRMED") && applyWithinSeconds > 0)
    require(if (category == "ADULT") durationSeconds in 900..86400 else durationSeconds == 0)
    val d = device(deviceId)
    val start = startsAt?.toEpochMilli() ?: now()
    val commandId = UUID.randomUUID().toString()
    d.viewerRevision += 1
    val desired = JSONObject().put("commandId", commandId).put("revision", d.viewerRevision)
      .put("expectedEpoch", d.applied?.optLong("epoch") ?: 0L).put("category", category).put("durationSeconds", durationSeconds)
      .put("applyBefore", iso(start + applyWithinSeconds * 1000)).put("phase", "PENDING")
    if (category == "ADULT") desired.put("sessionId", UUID.randomUUID().toString()).put("expiresAt", iso(start + durationSeconds * 1000L))
    else desired.putOpt("targetSessionId", d.applied?.optString("sessionId")?.takeIf { it.isNotEmpty() })
    if (startsAt != null) desired.put("startsAt", iso(start))
    d.desired = desired.putOpt("timezone", d.timeSettings?.getString("timezone"))
    return commandId
  }

  /**
   * Queues a reminder. TEXT takes [text]; IMAGE and AUDIO take their media, with [text] as the
   * fallback text; COMPOSITE takes [text] and an image and/or audio part. Returns the command id.
   */
  @Synchronized fun queueReminder(kind: String, text: String, image: Media? = null, audio: Media? = null,
    displaySeconds: Int = 10, mode: String = "BANNER", startTtlSeconds: Int = 60,
    readAloud: Boolean = false, speechLocale: String = "", deviceId: String = currentDevice()): String {
    val d = device(deviceId)
    require(when (kind) {
      "TEXT" -> image == null && audio == null
      "IMAGE" -> image != null && audio == null
      "AUDIO" -> audio != null && image == null
      "COMPOSITE" -> image != null || audio != null
      else -> false
    }) { "INVALID_CONTENT" }
    require(text.isNotBlank() && text.codePointCount(0, text.length) <= 500 && displaySeconds in 5..90 &&
      startTtlSeconds in 30..120 && mode in listOf("BANNER", "PAUSE_REMINDER"))
    require(if (readAloud) audio == null && speechLocale in listOf("zh-Hans", "zh-Hant", "en", "ko", "ja") else speechLocale.isEmpty())
    check((kind !in listOf("TEXT", "COMPOSITE") || d.features.getValue("textReminders")) &&
      (image == null || d.features.getValue("imageReminders")) && (audio == null || d.features.getValue("audioReminders"))) { "FEATURE_DISABLED" }
    val media = LinkedHashMap<String, Asset>()
    image?.let { media["IMAGE"] = asset("IMAGE", it, displaySeconds) }
    audio?.let { media["AUDIO"] = asset("AUDIO", it, displaySeconds) }
    val content = JSONObject().put("kind", kind)
    if (kind == "IMAGE" || kind == "AUDIO") content.put("assetId", media.getValue(kind).id).put("assetVersion", 1).put("fallbackText", text)
    else content.put("text", text)
    if (kind == "COMPOSITE") media.forEach { (k, a) -> content.put(k.lowercase(), JSONObject().put("assetId", a.id).put("assetVersion", 1)) }
    if (readAloud) content.put("readAloud", true).put("speechLocale", speechLocale)
    val now = now()
    val startBefore = now + startTtlSeconds * 1000L
    val deadline = startBefore + displaySeconds * 1000L
    val commandId = UUID.randomUUID().toString()
    val json = JSONObject().put("commandId", commandId).put("familyId", d.familyId).put("deviceId", d.id)
      .put("issuedAt", iso(now)).put("startBefore", iso(startBefore)).put("executionDeadline", iso(deadline))
      .put("request", JSONObject().put("content", content)
        .put("presentation", JSONObject().put("mode", mode).put("displaySeconds", displaySeconds))
        .put("startTtlSeconds", startTtlSeconds).put("capabilityRevision", d.capabilityRevision))
      .put("status", "ACCEPTED")
    d.commands[commandId] = Command(json, media, deadline)
    return commandId
  }

  /** The parent withdraws a reminder's media; the TV's media checks then get 403. */
  @Synchronized fun revokeMedia(commandId: String) { command(commandId).revoked = true }

  /** The last stage the TV reported for a command ("" before any receipt). */
  @Synchronized fun commandStage(commandId: String): String = command(commandId).stage

  /** Issues a PIN reset grant ([ttlSeconds] at most 300); the phone shows the returned 8-digit code. */
  @Synchronized fun issuePinReset(ttlSeconds: Long = 120, deviceId: String = currentDevice()): PinResetGrant {
    require(ttlSeconds in 1..300)
    val d = device(deviceId)
    d.resets.values.forEach { it.cancelled = true }
    val id = UUID.randomUUID().toString()
    val code = digits(8)
    d.resets[id] = ResetGrant(id, hex(bytes(24)), sha256Hex("$id|$code".toByteArray()), now() + ttlSeconds * 1000, d.passwordRevision)
    return PinResetGrant(id, code)
  }

  /** The parent sets a new 6-digit TV PIN on the phone, which hashes it (Argon2id). Returns the change id. */
  @Synchronized fun pushAdminPasswordChange(pin: String, ttlSeconds: Long = 600, deviceId: String = currentDevice()): String {
    require(pin.matches(Regex("[0-9]{6}")) && ttlSeconds > 0)
    val d = device(deviceId)
    val salt = bytes(32)
    val digest = ByteArray(32)
    Argon2BytesGenerator().apply {
      init(Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withVersion(Argon2Parameters.ARGON2_VERSION_13)
        .withSalt(salt).withIterations(2).withMemoryAsKB(19456).withParallelism(1).build())
    }.generateBytes(pin.toByteArray(Charsets.UTF_8), digest)
    val id = UUID.randomUUID().toString()
    d.adminChanges[id] = JSONObject().put("id", id).put("deviceId", d.id).put("expiresAt", iso(now() + ttlSeconds * 1000))
      .put("salt", b64(salt)).put("digest", b64(digest)).putOpt("expectedPasswordRevision", d.passwordRevision)
    return id
  }

  /** Asks the TV to publish its app list again. */
  @Synchronized fun requestAppCatalogRefresh(deviceId: String = currentDevice()) { device(deviceId).catalogRefresh += 1 }

  /** Publishes a TV release with its APK; it becomes the current release. Returns its id. */
  @Synchronized fun publishRelease(versionCode: Long, versionName: String, apk: ByteArray, minSdk: Int = 21,
    abis: List<String> = emptyList(), notes: String = "", packageName: String = "app.tvinfo.agent"): String {
    require(apk.isNotEmpty() && versionName.isNotBlank() && versionCode in 1..Int.MAX_VALUE.toLong() && minSdk >= 1)
    require(releases.none { it.versionCode >= versionCode }) { "VERSION_NOT_NEWER" }
    val release = Release(UUID.randomUUID().toString(), versionCode, versionName, packageName, minSdk, abis, apk.copyOf(),
      sha256Hex(apk), notes, hex(bytes(24)))
    releases += release
    return release.id
  }

  /** Withdraws a release; the newest one left becomes current. */
  @Synchronized fun withdrawRelease(id: String) {
    (releases.firstOrNull { it.id == id } ?: throw IllegalArgumentException("NOT_FOUND")).withdrawn = true
  }

  /** Publishes the terms and privacy policy for a locale ("en" also answers unknown locales). */
  @Synchronized fun publishLegal(locale: String, termsBody: String, privacyBody: String, version: String = "1") {
    require(locale.isNotBlank() && termsBody.isNotBlank() && privacyBody.isNotBlank())
    legal[locale] = JSONObject().put("locale", locale).put("version", version).put("termsBody", termsBody)
      .put("privacyBody", privacyBody).put("canRegister", true).put("publishedAt", iso(now()))
  }

  // ---- HTTP ----

  private fun handle(exchange: HttpExchange) {
    val res = try {
      val uri = exchange.requestURI
      val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
      val text = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
      val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { throw Fail(400, "INVALID_REQUEST") }
      val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
      synchronized(this) { route(Req(exchange.requestMethod, host, uri.path, query, exchange, body)) }
    } catch (fail: Fail) {
      json(JSONObject().put("error", JSONObject().put("code", fail.code)), fail.status)
    } catch (error: Exception) {
      json(JSONObject().put("error", JSONObject().put("code", "INTERNAL")), 500)
    }
    try {
      res.headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
      val empty = res.body.isEmpty() || res.status == 304
      exchange.sendResponseHeaders(res.status, if (empty) -1 else res.body.size.toLong())
      if (!empty) exchange.responseBody.use { it.write(res.body) }
    } finally {
      exchange.close()
    }
  }

  private fun route(r: Req): Res = when ("${r.host} ${r.method} ${r.path}") {
    "service.example PUT /v1/device/apps" -> appCatalog(r, authorized(r))
    "tvinfo.example GET /v1/legal" -> legalDocument(r)
    "updates.example GET /v1/tv-updates" -> updateCheck(r)
    else -> when {
      r.host == "service.example" -> json(service(r))
      r.host == "updates.example" && r.method == "GET" -> apkRelease(r.path).let { release ->
        if (release.withdrawn) throw Fail(410, "UPDATE_WITHDRAWN")
        Res(302, headers = mapOf("Location" to "https://download.tvinfo.example/v1/tv-releases/${release.id}/apk?token=${release.token}"))
      }
      r.host == "download.tvinfo.example" && r.method == "GET" -> apkRelease(r.path).let { release ->
        if (r.query["token"] != release.token) throw Fail(403, "FORBIDDEN")
        if (release.withdrawn) throw Fail(410, "UPDATE_WITHDRAWN")
        Res(200, release.apk, mapOf("Content-Type" to "application/vnd.android.package-archive"))
      }
      r.host == MEDIA_HOST && r.method == "GET" -> mediaDownload(r)
      else -> throw Fail(404, "NOT_FOUND")
    }
  }

  private fun service(r: Req): JSONObject {
    val parts = r.path.removePrefix("/v1/").split('/')
    if (parts[0] == "pairings") {
      if (parts.size == 1 && r.method == "POST") return createPairing(r.body)
      val pairing = parts.getOrNull(1)?.let(pairings::get) ?: throw Fail(404, "NOT_FOUND")
      if (bearer(r) != pairing.challengeToken) throw Fail(401, "AUTH_REQUIRED")
      if (parts.size == 2 && r.method == "GET") return pairingStatus(pairing)
      if (parts.size == 3 && parts[2] == "confirm" && r.method == "POST") return confirm(r, pairing)
      throw Fail(404, "NOT_FOUND")
    }
    if (r.path == "/v1/auth/refresh" && r.method == "POST") return refreshTokens(r.body)
    if (parts[0] != "device") throw Fail(404, "NOT_FOUND")
    val d = authorized(r)
    val now = now()
    val item = r.body
    // Paths with an id in the middle are matched with "*" in its place.
    val name = (if (parts.size == 4) listOf(parts[1], "*", parts[3]) else parts.drop(1)).joinToString("/")
    return when ("${r.method} $name") {
      "GET sync" -> snapshot(d, r.query["adminPassword"] == "1", now)
      "GET features" -> JSONObject(d.features as Map<*, *>)
      "GET time" -> JSONObject().put("serverTime", iso(now))
      "GET pin-reset" -> pinReset(d, now, r.query["recovery"] == "2")
      "GET manual-lock" -> d.manualLock
      "GET viewing-relief" -> d.relief
      "GET control-policy" -> controlPolicy(d)
      "GET commands" -> commands(d)
      "GET connection-settings" -> d.connection
      "POST heartbeat" -> JSONObject().put("serverTime", iso(now)).put("settings", d.connection).also { heartbeats += Received(d.id, item) }
      "PUT hardware" -> JSONObject().also { hardware += Received(d.id, item) }
      "PUT control-state" -> JSONObject().also { controlStates += Received(d.id, item) }
      "PUT capabilities" -> {
        val revision = item.optLong("revision", -1)
        if (revision < 1) throw Fail(422, "INVALID_REQUEST")
        if (revision < d.capabilityRevision) throw Fail(409, "STALE_REVISION")
        d.capabilityRevision = revision; capabilities += Received(d.id, item)
        JSONObject().put("revision", revision)
      }
      "POST receipts" -> JSONObject().also { items(item).forEach { receipt(d, it) } }
      "POST events" -> JSONObject().also {
        items(item).forEach { e -> if (e.optString("eventId").let { it.isEmpty() || d.eventIds.add(it) }) events += Received(d.id, e) }
      }
      "POST pin-recovery/state" -> {
        if (item.optLong("passwordRevision", -1) < 0) throw Fail(422, "INVALID_REQUEST")
        d.passwordRevision = item.getLong("passwordRevision")
        d.appliedResetId = item.optString("appliedResetId")
        item.optString("appliedAdminId").takeIf { it in d.adminChanges }?.let { d.adminCompleted += it }
        pinRecoveryStates += Received(d.id, item); JSONObject()
      }
      "POST pin-resets/*/progress", "POST pin-resets/*/complete" -> resetStep(d, parts[2], parts[3], item)
      "POST admin-password-changes/*/complete" -> {
        if (parts[2] !in d.adminChanges) throw Fail(404, "NOT_FOUND")
        if (item.optString("appliedAt").isEmpty()) throw Fail(422, "INVALID_REQUEST")
        d.adminCompleted += parts[2]; adminPasswordCompletions += Received(d.id, item.put("id", parts[2])); JSONObject()
      }
      "POST manual-lock/report" -> report(d.lockIds, "lockId", item, manualLockReports, d)
      "POST viewing-relief/report" -> report(d.reliefIds, "grantId", item, reliefReports, d)
      "POST viewer-mode/report" -> viewerReport(d, item)
      "GET commands/*/media" -> media(d, parts[2], r, now)
      else -> throw Fail(404, "NOT_FOUND")
    }
  }

  // ---- pairing and tokens ----

  private fun createPairing(b: JSONObject): JSONObject {
    val key = b.optString("devicePublicKey")
    val name = b.optString("deviceName")
    if (runCatching { publicKey(key) }.isFailure || b.optString("nonce").length < 32 || name.isBlank() || name.length > 100 ||
      b.optInt("serviceEntitlementVersion") != 1) throw Fail(422, "INVALID_REQUEST")
    pairingRequests += Received("", b)
    val live = pairingCodes()
    var code: String
    do code = digits(8) while (code in live)
    val expires = now() + PAIRING_TTL_MS
    val pairing = Pairing(UUID.randomUUID().toString(), code, hex(bytes(24)), key, b.getString("nonce"), name, iso(expires), expires)
    pairings[pairing.id] = pairing
    return pairingStatus(pairing).put("displayCode", code).put("challengeToken", pairing.challengeToken)
  }

  private fun pairingStatus(p: Pairing): JSONObject = JSONObject().put("pairingId", p.id).put("expiresAt", p.expiresAt).put("state", when {
    p.deviceId != null -> "CONFIRMED"
    expired(p) -> "EXPIRED"
    p.familyId != null -> "WAITING_TV_CONFIRM"
    else -> "WAITING_FAMILY"
  }).apply { p.familyId?.let { put("familyId", it).put("familyName", families[it]) } }

  /** Checks the TV's signature over its pairing and issues the device's credentials (replayable with the same Idempotency-Key). */
  private fun confirm(r: Req, p: Pairing): JSONObject {
    val key = r.header("Idempotency-Key")
    p.credentials?.let { if (key != null && key == p.idempotencyKey) return it else throw Fail(409, "IDEMPOTENCY_CONFLICT") }
    if (expired(p)) throw Fail(410, "PAIRING_EXPIRED")
    val familyId = p.familyId ?: throw Fail(409, "PAIRING_NOT_JOINED")
    val b = r.body
    if (b.optString("familyId") != familyId || b.optString("challengeToken") != p.challengeToken || !b.optBoolean("confirmed"))
      throw Fail(422, "INVALID_REQUEST")
    val message = listOf("tvinfo-pair-v1", p.id, p.nonce, familyId, p.expiresAt).joinToString("\n")
    val valid = runCatching {
      Signature.getInstance("SHA256withECDSA").run {
        initVerify(publicKey(p.devicePublicKey)); update(message.toByteArray(Charsets.UTF_8))
        verify(Base64.getDecoder().decode(b.optString("signature")))
      }
    }.getOrDefault(false)
    if (!valid) throw Fail(403, "SIGNATURE_INVALID")
    val device = Device(UUID.randomUUID().toString(), familyId, p.deviceName)
    devices[device.id] = device
    p.deviceId = device.id
    p.idempotencyKey = key
    return issueTokens(device).put("deviceId", device.id).put("familyId", familyId).also { p.credentials = it }
  }

  private fun issueTokens(d: Device): JSONObject {
    val accessToken = hex(bytes(32))
    val refreshToken = hex(bytes(32))
    val expires = now() + ACCESS_TTL_MS
    access[accessToken] = d.id to expires
    refresh[refreshToken] = d.id
    return JSONObject().put("accessToken", accessToken).put("refreshToken", refreshToken).put("expiresAt", iso(expires))
  }

  /** A refresh token works once; the device's older access tokens end with it. */
  private fun refreshTokens(b: JSONObject): JSONObject {
    val d = devices.getValue(refresh.remove(b.optString("refreshToken")) ?: throw Fail(401, "AUTH_REQUIRED"))
    if (d.revoked) throw Fail(401, "AUTH_REQUIRED")
    access.values.removeIf { it.first == d.id }
    return issueTokens(d)
  }

  private fun authorized(r: Req): Device {
    val entry = access[bearer(r)] ?: throw Fail(401, "AUTH_REQUIRED")
    val d = devices.getValue(entry.first)
    if (entry.second <= now() || d.revoked) throw Fail(401, "AUTH_REQUIRED")
    return d
  }

  private fun bearer(r: Req) = r.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

  // ---- device sync and reports ----

  private fun snapshot(d: Device, admin: Boolean, now: Long): JSONObject = JSONObject()
    .also { // A viewer command not applied in time has expired.
      d.desired?.takeIf { it.getString("phase") in listOf("PENDING", "SCHEDULED") && now >= Instant.parse(it.getString("applyBefore")).toEpochMilli() }
        ?.put("phase", "EXPIRED")
    }
    .put("serverTime", iso(now))
    .put("features", JSONObject(d.features as Map<*, *>))
    .put("pinReset", pinReset(d, now, false))
    .put("manualLock", d.manualLock)
    .put("viewingRelief", d.relief)
    .put("controlPolicy", controlPolicy(d))
    .put("commands", commands(d))
    .put("serviceEntitlement", licence.envelope(d.familyId, d.id, now))
    .put("viewerMode", JSONObject().put("revision", d.viewerRevision).putOpt("desired", d.desired).putOpt("applied", d.applied))
    .putOpt("timeSettings", d.timeSettings)
    .putOpt("viewerPreferences", d.viewerPreferences)
    .put("usageContinuityVersion", 1).put("usageObservationVersion", 1).put("usageDiagnosticsVersion", 1).put("childQuotaVersion", 1)
    .put("appCatalogVersion", 1).put("appCatalogRevision", d.catalogRevision).put("appCatalogRefreshRevision", d.catalogRefresh)
    .putOpt("adminPasswordChange", if (!admin) null else d.adminChanges.values.lastOrNull {
      it.getString("id") !in d.adminCompleted && Instant.parse(it.getString("expiresAt")).toEpochMilli() > now
    })

  private fun controlPolicy(d: Device) = JSONObject().put("revision", d.policyRevision)
    .put("profile", JSONObject().put("familyName", families[d.familyId]).put("name", d.name)).putOpt("settings", d.policySettings)

  private fun commands(d: Device) =
    JSONObject().put("items", JSONArray(d.commands.values.filter { it.stage !in TERMINAL }.map { it.json }))

  /** Receipts go forward one command at a time: a replay of the same one is fine, anything else after a final stage is not. */
  private fun receipt(d: Device, item: JSONObject) {
    val command = d.commands[item.optString("commandId")] ?: throw Fail(404, "NOT_FOUND")
    val stage = item.optString("stage")
    val seq = item.optLong("receiptSeq", 0)
    if (stage !in STAGES || seq < 1 || item.optString("observedAt").isEmpty()) throw Fail(422, "INVALID_REQUEST")
    if (seq <= command.seq && command.receipts[seq] == stage) return
    if (seq <= command.seq || command.stage in TERMINAL || stage == "RECEIVED" && command.seq > 0 ||
      stage == "COMPLETED" && command.stage !in listOf("DISPLAYED", "PLAYBACK_STARTED", "PLAYBACK_COMPLETED", "DEGRADED")
    ) throw Fail(409, "INVALID_RECEIPT_TRANSITION")
    command.receipts[seq] = stage; command.seq = seq; command.stage = stage
    receipts += Received(d.id, item)
  }

  private fun report(ids: Map<Long, String>, idField: String, item: JSONObject, into: MutableList<Received>, d: Device): JSONObject {
    if (ids[item.optLong("revision")] != item.optString(idField)) throw Fail(404, "NOT_FOUND")
    if (item.optString("state").isEmpty()) throw Fail(422, "INVALID_REQUEST")
    into += Received(d.id, item)
    return JSONObject()
  }

  private fun viewerReport(d: Device, item: JSONObject): JSONObject {
    val eventId = item.optString("eventId")
    val applied = item.optJSONObject("applied")
    if (eventId.isEmpty() || item.optString("status") !in listOf("APPLIED", "REJECTED", "SCHEDULED") || applied?.has("epoch") != true)
      throw Fail(422, "INVALID_VIEWER_REPORT")
    if (eventId in d.viewerEvents) return JSONObject()
    if (applied.getLong("epoch") < (d.applied?.optLong("epoch") ?: 0L)) throw Fail(409, "VIEWER_STATE_CHANGED")
    d.viewerEvents += eventId
    d.applied = applied
    d.desired?.takeIf { it.getString("commandId") == item.optString("commandId") }?.put("phase", item.getString("status"))
    viewerReports += Received(d.id, item)
    return JSONObject()
  }

  private fun media(d: Device, commandId: String, r: Req, now: Long): JSONObject {
    val command = d.commands[commandId] ?: throw Fail(404, "NOT_FOUND")
    if (command.media.isEmpty() || now >= command.deadline) throw Fail(404, "NOT_FOUND")
    if (command.revoked) throw Fail(403, "MEDIA_REVOKED")
    if (r.query["check"] == "1") return JSONObject().put("available", true)
    if (r.query["transport"] != "direct") throw Fail(400, "INVALID_REQUEST")
    val asset = command.media[r.query["kind"]] ?: throw Fail(404, "NOT_FOUND")
    if (d.features[if (asset.kind == "IMAGE") "imageReminders" else "audioReminders"] != true) throw Fail(403, "FEATURE_DISABLED")
    val out = JSONObject().put("assetId", asset.id).put("assetVersion", 1).put("kind", asset.kind).put("sha256", asset.sha256)
      .put("bytes", asset.bytes.size).putOpt("durationSeconds", asset.durationSeconds.takeIf { asset.kind == "AUDIO" })
    return if (!asset.download) out.put("data", b64(asset.bytes))
    else out.put("downloadUrl", "https://$MEDIA_HOST/assets/${asset.id}?v=1")
      .put("downloadHeaders", JSONObject().put("x-bce-meta-download-token", asset.token))
  }

  private fun mediaDownload(r: Req): Res {
    val id = r.path.removePrefix("/assets/")
    val (command, asset) = devices.values.flatMap { it.commands.values }
      .firstNotNullOfOrNull { c -> c.media.values.firstOrNull { it.id == id }?.let { c to it } } ?: throw Fail(404, "NOT_FOUND")
    if (r.header("x-bce-meta-download-token") != asset.token) throw Fail(403, "FORBIDDEN")
    if (command.revoked || now() >= command.deadline) throw Fail(404, "NOT_FOUND")
    return Res(200, asset.bytes, mapOf("Content-Type" to "application/octet-stream"))
  }

  /** The open grant; one made for a PIN the TV has since changed (other than by this grant) is closed. */
  private fun pinReset(d: Device, now: Long, recovery: Boolean): JSONObject {
    val out = JSONObject().put("serverTime", iso(now))
    val grant = d.resets.values.lastOrNull { !it.completed && !it.cancelled && it.expiresAt > now && it.id != d.appliedResetId } ?: return out
    if (grant.expectedRevision != null && d.passwordRevision != grant.expectedRevision) {
      grant.cancelled = true
      if (recovery) throw Fail(409, "PIN_PASSWORD_CHANGED")
      return out
    }
    return out.put("grant", JSONObject().put("challengeId", grant.id).put("expiresAt", iso(grant.expiresAt))
      .put("recoveryHash", grant.recoveryHash).put("token", grant.token).putOpt("expectedPasswordRevision", grant.expectedRevision))
  }

  private fun resetStep(d: Device, id: String, step: String, item: JSONObject): JSONObject {
    val grant = d.resets[id] ?: throw Fail(404, "NOT_FOUND")
    if (item.optString("token") != grant.token) throw Fail(403, "FORBIDDEN")
    if (step == "progress") {
      if (item.optString("stage") !in listOf("RECEIVED", "READY", "LEFT")) throw Fail(422, "INVALID_REQUEST")
      if (grant.completed || grant.cancelled) throw Fail(409, "RECOVERY_CLOSED")
      if (grant.expiresAt <= now()) throw Fail(410, "RECOVERY_EXPIRED")
      pinResetProgress += Received(d.id, item.put("challengeId", id))
    } else {
      // A reset done in time may be reported after the grant expired.
      if (item.optString("completedAt").isEmpty()) throw Fail(422, "INVALID_REQUEST")
      if (!grant.completed) pinResetCompletions += Received(d.id, item.put("challengeId", id))
      grant.completed = true
    }
    return JSONObject()
  }

  private fun appCatalog(r: Req, d: Device): Res {
    val b = r.body
    val items = b.optJSONArray("items")
    if (items == null || b.optString("requestId").isEmpty() ||
      (0 until items.length()).any { items.optJSONObject(it)?.optString("appPackage").isNullOrBlank() }) throw Fail(422, "INVALID_REQUEST")
    if (b.getString("requestId") != d.catalogRequest) {
      if (b.optLong("revision", -1) != d.catalogRevision) throw Fail(409, "REVISION_CONFLICT")
      d.catalogRevision += 1; d.catalogRequest = b.getString("requestId")
      appCatalogs += Received(d.id, b)
    }
    return json(JSONObject().put("revision", d.catalogRevision))
  }

  // ---- updates and legal documents ----

  private fun updateCheck(r: Req): Res {
    val installed = r.query["versionCode"]?.toLongOrNull()
    val sdk = r.query["sdk"]?.toIntOrNull()
    if (installed == null || sdk == null) throw Fail(400, "INVALID_REQUEST")
    val abis = r.query["abi"].orEmpty().split(',')
    if (updatesPaused) return json(JSONObject().put("available", false).put("reason", "RECOMMENDATION_PAUSED"))
    val release = releases.lastOrNull { !it.withdrawn }
      ?.takeIf { it.versionCode > installed && it.minSdk <= sdk && (it.abis.isEmpty() || it.abis.any(abis::contains)) }
      ?: return json(JSONObject().put("available", false))
    return json(JSONObject().put("available", true).put("release", JSONObject().put("id", release.id)
      .put("versionCode", release.versionCode).put("versionName", release.versionName).put("packageName", release.packageName)
      .put("minSdk", release.minSdk).put("abis", JSONArray(release.abis)).put("bytes", release.apk.size.toLong())
      .put("sha256", release.sha256).put("downloadPath", "/v1/tv-releases/${release.id}/apk").put("notes", release.notes)
      .put("status", "PUBLISHED").put("isCurrent", true)))
  }

  private fun apkRelease(path: String): Release {
    val id = Regex("/v1/tv-releases/([^/]+)/apk").matchEntire(path)?.groupValues?.get(1)
    return releases.firstOrNull { it.id == id } ?: throw Fail(404, "NOT_FOUND")
  }

  private fun legalDocument(r: Req): Res {
    val document = (legal[r.query["locale"].orEmpty()] ?: legal["en"] ?: throw Fail(404, "NOT_FOUND")).toString().toByteArray()
    val etag = "\"" + sha256Hex(document).take(32) + "\""
    if (r.header("If-None-Match") == etag) return Res(304, headers = mapOf("ETag" to etag))
    return Res(200, document, mapOf("Content-Type" to "application/json", "ETag" to etag))
  }

  // ---- helpers ----

  private fun asset(kind: String, media: Media, displaySeconds: Int): Asset {
    require(media.bytes.size in 1..1_048_576)
    if (kind == "AUDIO") require(media.durationSeconds in 1..30 && media.durationSeconds < displaySeconds)
    return Asset(UUID.randomUUID().toString(), kind, media.bytes.copyOf(), media.durationSeconds, media.download, hex(bytes(24)), sha256Hex(media.bytes))
  }

  private fun items(b: JSONObject): List<JSONObject> {
    val array = b.optJSONArray("items") ?: throw Fail(422, "INVALID_REQUEST")
    return (0 until array.length()).map { array.optJSONObject(it) ?: throw Fail(422, "INVALID_REQUEST") }
  }
  private fun json(body: JSONObject, status: Int = 200) = Res(status, body.toString().toByteArray(), mapOf("Content-Type" to "application/json"))
  private fun device(id: String) = devices[id] ?: throw IllegalArgumentException("NO_SUCH_DEVICE")
  private fun command(id: String) = devices.values.firstNotNullOfOrNull { it.commands[id] } ?: throw IllegalArgumentException("NO_SUCH_COMMAND")
  private fun expired(p: Pairing) = p.expired || now() >= p.expiresAtMs
  private fun publicKey(text: String) = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(text)))
  private fun now() = System.currentTimeMillis()
  private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
  private fun digits(n: Int) = (0 until n).joinToString("") { random.nextInt(10).toString() }
  private fun bytes(n: Int) = ByteArray(n).also(random::nextBytes)
  private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
  private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }
  private fun sha256Hex(b: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(b))

  companion object {
    /** The media host (map it to 127.0.0.1 with the others). */
    const val MEDIA_HOST = "tvinfo-media.bj.bcebos.com"
    const val PAIRING_TTL_MS = 5 * 60_000L
    const val ACCESS_TTL_MS = 60 * 60_000L
    private val TERMINAL = setOf("COMPLETED", "REJECTED", "EXPIRED", "FAILED", "UNKNOWN")
    private val STAGES = TERMINAL + setOf("RECEIVED", "DISPLAYED", "PLAYBACK_STARTED", "PLAYBACK_COMPLETED", "DEGRADED")
  }
}
