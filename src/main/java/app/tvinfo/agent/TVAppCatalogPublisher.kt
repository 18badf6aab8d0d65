/*
 * Uploads the stored device's launchable TV apps whenever sync decides a snapshot calls for it.
 * sync runs under the instance lock, requires catalog version 1 and a stored deviceId, and applies
 * backoff and freshness rules; through busy it starts one daemon thread at a time. That thread
 * rechecks active around enumeration and PUTs the list with a freshly read token. The freshness
 * fields belong to the deviceId in scope: they reset on a device change, and a thread's outcome
 * lands only while its device is still in scope.
 */
package app.tvinfo.agent

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.tvinfo.core.LaunchableTVApp
import app.tvinfo.core.launchableTVApps
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class TVAppCatalogPublisher(private val context: Context) {
    /**
     * True from the moment sync starts an upload thread until that thread exits, so a sync in
     * between returns without uploading.
     */
    private val busy = AtomicBoolean(false)
    private val api = AgentApi("https://service.example", 2500)
    /**
     * The deviceId that published, lastRefresh, nextCheck and retryAt belong to; empty until the
     * first sync with a deviceId.
     */
    private var scope = ""
    private var published = false
    private var lastRefresh = -1L
    private var nextCheck = 0L
    private var retryAt = 0L

    @Volatile private var stopped = false
    fun stop() { stopped = true }

    @Synchronized
    fun sync(snapshot: JSONObject) {
        if (stopped || snapshot.optInt("appCatalogVersion") != 1) return
        val credentials = NativeState(context).read().optJSONObject("credentials") ?: return
        val deviceId = credentials.optString("deviceId")
        if (deviceId.isBlank()) return
        if (scope != deviceId) {
            scope = deviceId
            published = false
            lastRefresh = -1L
            nextCheck = 0L
            retryAt = 0L
        }
        val now = SystemClock.elapsedRealtime()
        val refresh = snapshot.optLong("appCatalogRefreshRevision")
        // Example: after a success with lastRefresh 4 and nextCheck still ahead, a snapshot with
        // refresh 4 is skipped but refresh 5 uploads; after a failure every snapshot is skipped
        // for 10 seconds.
        if (now < retryAt || (published && refresh <= lastRefresh && now < nextCheck)) return
        if (!busy.compareAndSet(false, true)) return
        val revision = snapshot.optLong("appCatalogRevision")
        Thread({
            try {
                if (!active(deviceId)) return@Thread
                val apps = enumerate()
                // Checked again because stop, a lost authority, a reconnect need or a device
                // switch can happen while packages are being queried.
                if (!active(deviceId)) return@Thread
                // The token is read here rather than captured in sync; a blank token ends the run
                // without setting any backoff.
                val token = NativeState(context).read().optJSONObject("credentials")
                    ?.optString("accessToken").orEmpty()
                if (token.isBlank()) return@Thread
                val body = JSONObject()
                    .put("requestId", UUID.randomUUID().toString())
                    .put("revision", revision)
                    .put("refreshRevision", refresh)
                    .put("items", JSONArray().apply {
                        apps.forEach { put(JSONObject().put("appPackage", it.appPackage).put("label", it.label)) }
                    })
                api.request("PUT", "/v1/device/apps", body, token)
                synchronized(this@TVAppCatalogPublisher) {
                    if (scope == deviceId) {
                        published = true
                        lastRefresh = refresh
                        retryAt = 0L
                        // Republish periodically even without a refresh request.
                        nextCheck = SystemClock.elapsedRealtime() + 300000L
                    }
                }
            } catch (e: Exception) {
                synchronized(this@TVAppCatalogPublisher) {
                    if (scope == deviceId) retryAt = SystemClock.elapsedRealtime() + 10000L
                }
            } finally {
                // Runs on every exit, including the early returns, so a later sync can start a new
                // thread.
                busy.set(false)
            }
        }, "tv-app-catalog").apply { isDaemon = true }.start()
    }

    private fun active(device: String): Boolean {
        if (stopped || !ServiceAuthority.get(context).allowed()) return false
        val state = NativeState(context).read()
        return !state.optBoolean("needsReconnect") &&
            state.optJSONObject("credentials")?.optString("deviceId") == device
    }

    private fun enumerate(): List<LaunchableTVApp> {
        val pm = context.packageManager
        val disabled = mutableSetOf<String>()
        // Packages that own a HOME activity are collected and passed to launchableTVApps as the
        // disabled set.
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.HOME"), 0)
            .forEach { info -> info.activityInfo?.packageName?.let(disabled::add) }
        val candidates = buildList {
            for (category in listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)) {
                pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0).forEach { info ->
                    val activity = info.activityInfo ?: return@forEach
                    if (activity.enabled && activity.exported &&
                        activity.applicationInfo.enabled) {
                        add(LaunchableTVApp(
                            activity.packageName,
                            activity.applicationInfo.loadLabel(pm).toString()
                        ))
                    }
                }
            }
        }
        return launchableTVApps(candidates, context.packageName, disabled)
    }
}
