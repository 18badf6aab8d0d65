/*
 * Sync payload paired with two elapsed-clock readings taken around its fetch.
 */
package app.tvinfo.core

import kotlinx.serialization.json.JsonObject

data class DeviceSnapshot(
    val payload: JsonObject,
    val requestElapsed: Long,
    val responseElapsed: Long
)
