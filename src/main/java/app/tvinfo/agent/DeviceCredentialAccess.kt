/*
 * Copies latest's credentials into state in place when both hold credentials for the same deviceId
 * and latest's credentialsRevision is strictly higher.
 */
package app.tvinfo.agent

import org.json.JSONObject

object DeviceCredentialAccess {
    val lock = Any()

    fun adoptLatest(state: JSONObject, latest: JSONObject) {
        val current = state.optJSONObject("credentials") ?: return
        val refreshed = latest.optJSONObject("credentials") ?: return
        if (current.optString("deviceId") == refreshed.optString("deviceId") &&
            latest.optLong("credentialsRevision") > state.optLong("credentialsRevision")
        ) {
            state.put("credentials", refreshed).put(
                "credentialsRevision",
                latest.optLong("credentialsRevision")
            )
            // The reconnect flag is only ever raised here, never cleared.
            if (latest.optBoolean("needsReconnect")) state.put("needsReconnect", true)
        }
    }
}
