/*
 * Process-wide controller for self-updates: it checks a release service, downloads and verifies
 * the APK, and hands it to the system installer, publishing each step as a TVUpdateUi in Compose
 * state. Checks run every six hours or on demand; check and finishCheck run on the main thread,
 * while network and file work runs on one scheduled worker thread. Each download carries a
 * generation number, so a cancel or a newer attempt makes its late updates drop out. Download and
 * install both need a live TVUpdateAuthorization and refetch the release to confirm it is still
 * offered.
 */
package app.tvinfo.agent

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import app.tvinfo.core.TVUpdateCandidate
import app.tvinfo.core.trustedAPKRedirect
import app.tvinfo.core.updateSignersCompatible
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class TVUpdates private constructor(
    private val context: Context,
) {
    companion object {
        /**
         * Error codes that download and install show as they are; any other exception message
         * becomes a generic code, so DOWNLOAD_CANCELLED turns into UPDATE_DOWNLOAD_FAILED, a
         * render that generation then drops.
         */
        private val knownErrors = setOf(
            "UPDATE_WITHDRAWN",
            "APK_HASH_MISMATCH",
            "APK_SIGNATURE_MISMATCH",
            "APK_PACKAGE_MISMATCH",
            "APK_SIZE_MISMATCH",
            "UPDATE_STORAGE_FAILED",
            "UPDATE_INVALID",
        )
        @Volatile
        private var instance: TVUpdates? = null

        /**
         * Double-checked lazy singleton; it keeps the application context, so the Context passed
         * by the first caller is not itself retained.
         */
        fun get(context: Context): TVUpdates =
            instance ?: synchronized(this) {
                instance ?: TVUpdates(context.applicationContext).also { instance = it }
            }
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs scheduled checks, check fetches, downloads, install verification and cache
     * cleanup in turn, so these tasks never run at the same time as one another.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val prefs = context.getSharedPreferences("tv-updates", Context.MODE_PRIVATE)
    private val directory = File(context.cacheDir, "tv-updates").apply { mkdirs() }
    /**
     * Set by install's compareAndSet and cleared in its main-thread callback, so only one install
     * flow is in flight.
     */
    private val installing = AtomicBoolean(false)
    /**
     * Incremented by every download start and every cancel; a download whose attempt number no
     * longer matches stops, and its renders are dropped.
     */
    private val generation = AtomicInteger(0)
    /**
     * Connection of the running download, kept so cancel can disconnect it from another thread and
     * unblock a pending read.
     */
    @Volatile
    private var connection: HttpURLConnection? = null
    @Volatile
    private var downloading = false
    private var scheduled: ScheduledFuture<*>? = null
    private var lastCheck = 0L
    private var activeCheck: TVUpdateCheck? = null
    private val lastSuccessKey = "lastSuccess:31"

    /**
     * Compose state the UI reads; render and renderDownload move writes from worker threads onto
     * the main thread.
     */
    var ui by mutableStateOf(
        TVUpdateUi(),
    )
        private set
    var lastSuccessMillis by mutableStateOf(
        prefs.getLong(lastSuccessKey, 0L)
    )
        private set

    private fun render(value: TVUpdateUi) {
        if (Looper.myLooper() == Looper.getMainLooper()) ui = value
        else main.post { ui = value }
    }

    // Drops the update if a newer download attempt or a cancel happened meanwhile.
    private fun renderDownload(value: TVUpdateUi, job: Int) {
        main.post {
            if (generation.get() == job) ui = value
        }
    }

    @Synchronized
    fun startChecks() {
        if (scheduled != null) return
        // The first run is immediate; each later run starts six hours after the previous one ends,
        // and check itself hops to the main thread.
        scheduled = worker.scheduleWithFixedDelay(::check, 0, 6, TimeUnit.HOURS)
    }

    @Synchronized
    fun stopChecks() {
        scheduled?.cancel(false)
        scheduled = null
    }

    private fun version(): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    /**
     * Returns null when no update is offered, and throws when the service pauses recommendations
     * (as a 503 AgentHttpError) or describes an unpublished, non-current or invalid release.
     */
    private fun fetch(timeoutMs: Int = 8_000): TVUpdateCandidate? {
        val current = version()
        val sdk = Build.VERSION.SDK_INT
        val abis = Build.SUPPORTED_ABIS.toList()
        val encodedAbis = URLEncoder.encode(abis.joinToString(","), "UTF-8")
        val path = "/v1/tv-updates?versionCode=$current&sdk=$sdk&abi=$encodedAbis"

        val root = AgentApi("https://updates.example", timeoutMs).request("GET", path)
        if (!root.getBoolean("available")) {
            if (root.optString("reason") == "RECOMMENDATION_PAUSED") {
                throw AgentHttpError(503, "UPDATE_CHECK_UNAVAILABLE")
            }
            return null
        }
        val release = root.getJSONObject("release")
        if (release.getString("status") != "PUBLISHED" || !release.getBoolean("isCurrent")) {
            throw IllegalStateException("UPDATE_INVALID")
        }

        val candidate = TVUpdateCandidate(
            id = release.getString("id"),
            versionCode = release.getLong("versionCode"),
            versionName = release.getString("versionName"),
            packageName = release.getString("packageName"),
            minSdk = release.getInt("minSdk"),
            abis = List(release.getJSONArray("abis").length()) {
                release.getJSONArray("abis").getString(it)
            },
            bytes = release.getLong("bytes"),
            sha256 = release.getString("sha256"),
            downloadPath = release.getString("downloadPath"),
            notes = release.getString("notes"),
        )
        if (!candidate.valid(version(), sdk, abis)) throw IllegalStateException("UPDATE_INVALID")
        return candidate
    }

    fun check(force: Boolean = false) {
        // Calls from other threads, including the scheduled worker, are re-posted to the main
        // thread, where activeCheck and ui are handled.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { check(force) }
            return
        }
        if (downloading || installing.get() || ui.phase == "INSTALLER") return
        val current = activeCheck
        if (current != null) {
            // A forced call during a running check only makes that check visible; it never starts
            // a second one.
            if (force && current.manualStarted == null) showManualCheck(current)
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Only forced checks bypass the ten-minute throttle. Example: lastCheck 1,000,000 ms and
        // now 1,300,000 ms give 300,000 < 600,000, so a scheduled check is skipped.
        if (!force && lastCheck != 0L && now - lastCheck < 10 * 60_000L) return
        lastCheck = now

        val request = TVUpdateCheck(automatic = !force)
        activeCheck = request
        if (force) showManualCheck(request)
        request.task = worker.submit {
            val result = readUpdateResult()
            main.post {
                // A request cleared by timeout, detach or download/install interruption is no
                // longer activeCheck, so its result is dropped.
                if (activeCheck !== request) return@post
                request.result = result
                // A manual check stays visible for at least 700 ms.
                val remainingDelay = request.manualStarted?.let {
                    (700 - (SystemClock.elapsedRealtime() - it)).coerceAtLeast(0)
                } ?: 0L
                // Example: a manual check shown at 1,000 ms with a result at 1,300 ms finishes 400
                // ms later; the delayed callback uses request as its token, so clearCheck can
                // remove it.
                if (remainingDelay == 0L) finishCheck(request, result)
                else main.postDelayed({ finishCheck(request, result) }, request, remainingDelay)
            }
        }
    }

    /**
     * Saves the current ui for detachManualCheck, shows CHECKING, and posts two request-tokened
     * callbacks, slowCheck at two seconds and a timeout failure at ten, each ignored once a result
     * exists or the request is superseded.
     */
    private fun showManualCheck(request: TVUpdateCheck) {
        request.manualStarted = SystemClock.elapsedRealtime()
        request.previous = ui
        ui = TVUpdateUi("CHECKING")
        main.postDelayed({
            if (activeCheck === request && request.result == null) {
                ui = ui.copy(slowCheck = true)
            }
        }, request, 2_000)
        main.postDelayed({
            if (activeCheck === request && request.result == null) {
                // The timeout interrupts the worker task and clears activeCheck, so a late result
                // is dropped.
                clearCheck(request, interruptWorker = true)
                ui = TVUpdateUi("FAILED", error = "UPDATE_CHECK_TIMEOUT")
            }
        }, request, 10_000)
    }

    /**
     * Restores the ui saved when the check went visible, and does nothing if no check is active or
     * it never went visible. A forced check is abandoned; an automatic one keeps running unseen,
     * and a result that already arrived is finished now, because its delayed finish was just
     * removed.
     */
    fun detachManualCheck() {
        val request = activeCheck ?: return
        ui = request.previous ?: return
        if (!request.automatic) {
            clearCheck(request, interruptWorker = true)
            return
        }
        main.removeCallbacksAndMessages(request)
        request.manualStarted = null
        request.previous = null
        request.result?.let { finishCheck(request, it) }
    }

    /**
     * True at most once per versionCode, tracked in prefs, and only while an AVAILABLE offer for
     * the same artifact is shown.
     */
    fun claimStartupNotice(candidate: TVUpdateCandidate): Boolean {
        val key = "startupNotice:${candidate.versionCode}"
        if (ui.phase != "AVAILABLE" || !candidate.sameArtifact(ui.candidate) || prefs.getBoolean(key, false)) return false
        prefs.edit().putBoolean(key, true).apply()
        return true
    }

    fun notifyCurrentOffer() {
        ui.candidate?.let(::notify)
    }

    /**
     * Removes every callback posted with request as its token; interruptWorker also cancels the
     * worker task with interruption.
     */
    private fun clearCheck(request: TVUpdateCheck, interruptWorker: Boolean = false) {
        main.removeCallbacksAndMessages(request)
        if (interruptWorker) request.task?.cancel(true)
        activeCheck = null
    }

    /**
     * Maps a five-second fetch to a UI state. No offer gives UPDATED when a recorded install
     * target has been reached (target 120, installed 120) and CURRENT otherwise; an offer is READY
     * only if the cached APK passes verify. Timeouts, 503s, other HTTP errors and other exceptions
     * each map to a FAILED code.
     */
    private fun readUpdateResult(): TVUpdateUi = try {
        val candidate = fetch(timeoutMs = 5_000)
        if (candidate == null) {
            val installedTarget = prefs.getLong("installVersion", 0)
            TVUpdateUi(
                if (installedTarget > 0 && version() >= installedTarget) "UPDATED" else "CURRENT",
            )
        } else {
            val apk = File(directory, "${candidate.id}.apk")
            // A cached APK that fails is left in place here; finishCheck's cleanup removes it,
            // since only a READY file is kept.
            val ready = apk.isFile && runCatching { verify(apk, candidate) }.isSuccess
            TVUpdateUi(if (ready) "READY" else "AVAILABLE", candidate)
        }
    } catch (_: SocketTimeoutException) {
        TVUpdateUi("FAILED", error = "UPDATE_CHECK_TIMEOUT")
    } catch (error: AgentHttpError) {
        TVUpdateUi(
            "FAILED",
            error = if (error.status == 503) "UPDATE_CHECK_UNAVAILABLE" else "UPDATE_CHECK_FAILED",
        )
    } catch (_: Exception) {
        TVUpdateUi("FAILED", error = "UPDATE_CHECK_FAILED")
    }

    /**
     * Ignored for a superseded request. A non-failed result records the success time, deletes
     * every cached file except a verified APK, drops the install target when nothing is offered,
     * and may post a notification; a FAILED result only replaces ui.
     */
    private fun finishCheck(request: TVUpdateCheck, result: TVUpdateUi) {
        if (activeCheck !== request) return
        clearCheck(request)
        if (result.phase != "FAILED") {
            lastSuccessMillis = System.currentTimeMillis()
            prefs.edit().putLong(lastSuccessKey, lastSuccessMillis).apply()
            val verifiedName = result.candidate
                ?.takeIf { result.phase == "READY" }
                ?.let { "${it.id}.apk" }
            worker.execute {
                directory.listFiles()?.filter { it.name != verifiedName }?.forEach { it.delete() }
            }
            if (result.candidate == null) prefs.edit().remove("installVersion").apply()
            result.candidate?.let(::notify)
        }
        ui = result
    }

    /**
     * True when no check runs or a background one was just cancelled; false while a visible manual
     * check runs, which blocks download and install.
     */
    private fun interruptBackgroundCheck(): Boolean {
        val request = activeCheck ?: return true
        if (request.manualStarted != null) return false
        clearCheck(request, interruptWorker = true)
        return true
    }

    /**
     * Posts at most one notification per candidate id: the id is stored only after a post
     * succeeds, so disabled notifications or a failure lead to another attempt on the next call.
     */
    private fun notify(candidate: TVUpdateCandidate) {
        if (prefs.getString("notified", "") == candidate.id) return
        runCatching {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (!manager.areNotificationsEnabled()) return
            val channelId = "tvinfo-updates"
            manager.createNotificationChannel(
                NotificationChannel(channelId, tvText("应用更新"), NotificationManager.IMPORTANCE_DEFAULT),
            )
            val intent = Intent(context, MainActivity::class.java).apply {
                putExtra("tvinfo_update", true)
            }
            val pending = PendingIntent.getActivity(
                context,
                72,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val builder = Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(tvText("发现电视端新版本 {0}", candidate.versionName))
                .setContentText(tvText("打开后查看说明，由你决定是否下载更新。"))
                .setContentIntent(pending)
                .setAutoCancel(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                builder.extend(Notification.TvExtender())
            }
            manager.notify(72, builder.build())
            prefs.edit().putString("notified", candidate.id).apply()
        }
    }

    /**
     * Returns false unless the authorization still covers the shown candidate, nothing is
     * downloading or installing, the phase is AVAILABLE or FAILED, and no visible manual check
     * runs; otherwise it starts a new attempt on the worker.
     */
    internal fun download(authorization: TVUpdateAuthorization): Boolean {
        val candidate = ui.candidate ?: return false
        if (!authorization.permits(candidate) || downloading || installing.get() ||
            ui.phase !in setOf("AVAILABLE", "FAILED") || !interruptBackgroundCheck()
        ) return false
        val attempt = generation.incrementAndGet()
        downloading = true
        render(TVUpdateUi("DOWNLOADING", candidate))
        worker.execute {
            val partial = File(directory, "${candidate.id}.partial")
            try {
                downloadApk(candidate, partial, attempt)
            } catch (error: Exception) {
                connection?.disconnect()
                connection = null
                val code = error.message?.takeIf { it in knownErrors } ?: "UPDATE_DOWNLOAD_FAILED"
                // The candidate stays on a FAILED state so download can be retried, except for a
                // withdrawn release, whose null candidate blocks it.
                renderDownload(TVUpdateUi("FAILED", candidate.takeIf { code != "UPDATE_WITHDRAWN" }, error = code), attempt)
            } finally {
                partial.delete()
                downloading = false
            }
        }
        return true
    }

    /**
     * Returns only after a verified APK has been renamed into place; any other outcome throws,
     * with the error code as its message.
     */
    private fun downloadApk(
        candidate: TVUpdateCandidate,
        partial: File,
        attempt: Int,
    ) {

        // The release is refetched with the default eight-second timeout and must still be the
        // same artifact.
        if (!candidate.sameArtifact(fetch())) throw IllegalStateException("UPDATE_WITHDRAWN")
        val origin = URI("https://updates.example")
        if (origin.scheme != "https") throw IllegalStateException("UPDATE_INVALID")
        val target = URI("https://updates.example".trimEnd('/') + candidate.downloadPath + "?direct=1")
        var current = target
        fun open(url: URI): HttpURLConnection {
            return (url.toURL().openConnection() as HttpURLConnection).also {
                connection = it
                it.connectTimeout = 10_000
                it.readTimeout = 15_000
                it.instanceFollowRedirects = false
            }
        }

        var response = open(current)
        // A single redirect is followed, and only to a trusted storage host.
        if (response.responseCode in listOf(302, 303, 307, 308)) {
            val location = response.getHeaderField("Location") ?: throw IllegalStateException("UPDATE_INVALID")
            if (!trustedAPKRedirect(location)) throw IllegalStateException("UPDATE_INVALID")
            response.disconnect()
            current = URI(location)
            response = open(current)
        }
        if (response.responseCode != 200) throw IllegalStateException("UPDATE_DOWNLOAD_FAILED")
        val length = response.contentLengthLong
        // Unknown lengths (-1) pass here and are checked by counting. Example: a header of 1,000
        // bytes against an expected 1,024 fails before any read.
        if (length >= 0 && length != candidate.bytes) throw IllegalStateException("APK_SIZE_MISMATCH")
        response.inputStream.use { input ->
            FileOutputStream(partial).use { output ->
                val buffer = ByteArray(65_536)
                var bytes = 0L
                var reportedProgress = -1
                while (true) {
                    // Checked before each read, so a cancel stops the loop within one 64 KiB
                    // buffer.
                    if (generation.get() != attempt) throw IllegalStateException("DOWNLOAD_CANCELLED")
                    val read = input.read(buffer)
                    if (read < 0) break
                    bytes += read
                    if (bytes > candidate.bytes) throw IllegalStateException("APK_SIZE_MISMATCH")
                    output.write(buffer, 0, read)
                    // Renders only when the whole percent changes, so there are at most 101 posts;
                    // for an expected 200,000 bytes, 100,000 read gives 50.
                    val progress = (bytes * 100 / candidate.bytes).toInt()
                    if (progress != reportedProgress) {
                        renderDownload(TVUpdateUi("DOWNLOADING", candidate, progress), attempt)
                        reportedProgress = progress
                    }
                }
                if (bytes != candidate.bytes) throw IllegalStateException("APK_SIZE_MISMATCH")
            }
        }
        response.disconnect()
        connection = null
        renderDownload(TVUpdateUi("VERIFYING", candidate), attempt)
        verify(partial, candidate)
        // Rechecked because verify can take time and a cancel may have happened during it.
        if (generation.get() != attempt) throw IllegalStateException("DOWNLOAD_CANCELLED")
        val destination = File(directory, "${candidate.id}.apk")
        if (!partial.renameTo(destination)) throw IllegalStateException("UPDATE_STORAGE_FAILED")
        renderDownload(TVUpdateUi("READY", candidate, 100), attempt)
    }

    /**
     * Only acts during DOWNLOADING. The generation bump makes the downloader throw at its next
     * loop and drops its pending renders, and disconnecting unblocks a waiting read; the candidate
     * stays, back at AVAILABLE with zero progress.
     */
    fun cancel() {
        if (ui.phase != "DOWNLOADING") return
        generation.incrementAndGet()
        connection?.disconnect()
        render(ui.copy(phase = "AVAILABLE", progress = 0, error = ""))
    }

    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Throws with an error code at the first failing step: size, SHA-256 against the lowercase hex
     * in the candidate, package name, version and minSdk, then signers.
     */
    private fun verify(file: File, candidate: TVUpdateCandidate) {
        if (file.length() != candidate.bytes) throw IllegalStateException("APK_SIZE_MISMATCH")
        val hash = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                hash.update(buffer, 0, read)
            }
        }
        val value = hash.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (value != candidate.sha256) throw IllegalStateException("APK_HASH_MISMATCH")

        val manager = context.packageManager
        val archive = manager.getPackageArchiveInfo(
            file.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES,
        ) ?: throw IllegalStateException("APK_PACKAGE_MISMATCH")
        // The version must also exceed the installed one, so an APK that is already installed no
        // longer verifies.
        if (
            archive.packageName != context.packageName ||
            archive.longVersionCode != candidate.versionCode ||
            archive.longVersionCode <= version() ||
            archive.applicationInfo?.minSdkVersion != candidate.minSdk
        ) throw IllegalStateException("APK_PACKAGE_MISMATCH")

        val installed = manager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        ).signingInfo ?: throw IllegalStateException("APK_SIGNATURE_MISMATCH")
        val candidateInfo = archive.signingInfo ?: throw IllegalStateException("APK_SIGNATURE_MISMATCH")
        val installedSigners = installed.apkContentsSigners.map { digest(it.toByteArray()) }.toSet()
        val archiveSigners = candidateInfo.apkContentsSigners.map { digest(it.toByteArray()) }.toSet()
        // With multiple signers the current set is passed; with one signer its certificate history
        // is passed, and updateSignersCompatible decides.
        val carriedSigners = if (candidateInfo.hasMultipleSigners()) {
            candidateInfo.apkContentsSigners
        } else {
            candidateInfo.signingCertificateHistory
        }
        val archiveLineage = carriedSigners.map { digest(it.toByteArray()) }.toSet()
        if (!updateSignersCompatible(installedSigners, archiveSigners, archiveLineage)) {
            throw IllegalStateException("APK_SIGNATURE_MISMATCH")
        }
    }

    /**
     * PERMISSION or INSTALLER returns to READY so install can be tried again; any other phase runs
     * a throttled, non-forced check.
     */
    fun resumed() {
        if (ui.phase in setOf("PERMISSION", "INSTALLER")) {
            render(ui.copy(phase = "READY"))
        } else {
            check()
        }
    }

    /**
     * Returns false unless the authorization covers the candidate, nothing is downloading, control
     * is not locked, the phase is READY or PERMISSION, no visible manual check runs and no install
     * is in flight. The worker refetches and verifies; the main thread then shows FAILED, falls
     * back to READY, opens the install-permission screen or launches the installer, and clears
     * installing in every case.
     */
    internal fun install(
        activity: Activity,
        authorization: TVUpdateAuthorization,
        panelActive: () -> Boolean,
    ): Boolean {
        val candidate = ui.candidate ?: return false
        val control = LocalControl.get(context)
        if (!authorization.permits(candidate) || downloading || control.status().optBoolean("locked") ||
            ui.phase !in setOf("READY", "PERMISSION") || !interruptBackgroundCheck() ||
            !installing.compareAndSet(false, true)
        ) return false
        render(ui.copy(phase = "VERIFYING", error = ""))
        worker.execute {
            val apk = File(directory, "${candidate.id}.apk")
            val error = runCatching {
                if (!candidate.sameArtifact(fetch())) throw IllegalStateException("UPDATE_WITHDRAWN")
                verify(apk, candidate)
            }.exceptionOrNull()
            main.post {
                try {
                    when {
                        error != null -> {
                            // Unlisted errors map to UPDATE_CHECK_FAILED here, not to the download
                            // failure code.
                            val code = error.message?.takeIf { it in knownErrors } ?: "UPDATE_CHECK_FAILED"
                            render(TVUpdateUi("FAILED", candidate.takeIf { code != "UPDATE_WITHDRAWN" }, error = code))
                        }
                        // Rechecked after verification, since the panel may have closed, a
                        // MainActivity may no longer be resumed, the sixty-second authorization
                        // may have expired, or control may have become locked.
                        !panelActive() || activity.isFinishing || activity.isDestroyed ||
                            (activity is MainActivity && !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) ||
                            !authorization.permits(ui.candidate) || control.status().optBoolean("locked") -> {
                            render(TVUpdateUi("READY", candidate, 100))
                        }
                        !context.packageManager.canRequestPackageInstalls() -> {
                            render(TVUpdateUi("PERMISSION", candidate, 100))
                            openInstaller(
                                activity,
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${context.packageName}"),
                                ),
                                "INSTALL_PERMISSION_UNAVAILABLE",
                                candidate,
                            )
                        }
                        else -> {
                            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
                            val intent = Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.clipData = ClipData.newRawUri("TV update", uri)
                            // Recorded before launching, so a later check that finds no offer can
                            // report UPDATED.
                            prefs.edit().putLong("installVersion", candidate.versionCode).apply()
                            render(TVUpdateUi("INSTALLER", candidate, 100))
                            openInstaller(activity, intent, "INSTALLER_UNAVAILABLE", candidate)
                        }
                    }
                } finally {
                    installing.set(false)
                }
            }
        }
        return true
    }

    private fun openInstaller(
        activity: Activity,
        intent: Intent,
        error: String,
        candidate: TVUpdateCandidate,
    ) {
        val failure = runCatching {
            if (activity is MainActivity) activity.openPermissionSettings(intent) else activity.startActivity(intent)
        }.exceptionOrNull()
        // A launch that throws sends ui back to READY carrying the given error code.
        if (failure != null) render(TVUpdateUi("READY", candidate, 100, error = error))
    }

    // Debug snapshots are not available in this build.
    fun debugSnapshot(): JSONObject {
        throw IllegalStateException("Check failed.")
    }
}
