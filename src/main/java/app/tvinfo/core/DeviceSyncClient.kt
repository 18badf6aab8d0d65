/*
 * Builds a DeviceSnapshot from one sync request, or from separate endpoint requests when sync
 * fails with an error the injected predicate marks as unsupported. After such a failure,
 * DeviceSyncSchedule holds off further sync attempts. Errors the predicate rejects propagate to
 * the caller. Both paths give the same top-level keys, except that fallback may leave out
 * viewingRelief.
 */
package app.tvinfo.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/** TV 设备同步入口；服务器不支持 sync 接口时回退为逐个接口获取。 */
class DeviceSyncClient(
    private val fetch: (String) -> String,
    private val elapsed: () -> Long,
    private val unsupported: (Exception) -> Boolean
) {
    private val schedule = DeviceSyncSchedule()

    private fun get(path: String): JsonObject =
        protocolJson.parseToJsonElement(fetch("/v1/device/$path")).jsonObject

    fun poll(): DeviceSnapshot {
        if (schedule.due(elapsed())) {
            val started = elapsed()
            try {
                val payload = get("sync")
                val finished = elapsed()
                // A sync reply missing any of these sections throws here, and falls back like an
                // unsupported server only if the predicate accepts that exception.
                require(listOf("features", "pinReset", "manualLock", "viewingRelief", "controlPolicy", "commands")
                    .all { payload[it] is JsonObject })
                require((payload["serverTime"] as? JsonPrimitive)?.isString == true)
                schedule.supported()
                return DeviceSnapshot(payload, started, finished)
            } catch (error: Exception) {
                if (!unsupported(error)) throw error
                schedule.unsupported(elapsed())
            }
        }

        // 降级模式：逐个接口获取状态；时间戳分别取自 features 与 time 请求之后。
        val features = get("features")
        // This is read between the features and time requests, so the pair of readings brackets
        // only the time fetch.
        val requestElapsed = elapsed()
        val serverTime = get("time")
        val responseElapsed = elapsed()
        val payload = buildJsonObject {
            put("features", features)
            put("serverTime", serverTime.getValue("serverTime"))
            put("pinReset", get("pin-reset"))
            put("manualLock", get("manual-lock"))
            // An unsupported viewing-relief endpoint leaves that key out instead of failing the
            // whole snapshot.
            try { put("viewingRelief", get("viewing-relief")) } catch (error: Exception) {
                if (!unsupported(error)) throw error
            }
            put("controlPolicy", get("control-policy"))
            put("commands", get("commands"))
        }
        return DeviceSnapshot(payload, requestElapsed, responseElapsed)
    }
}
