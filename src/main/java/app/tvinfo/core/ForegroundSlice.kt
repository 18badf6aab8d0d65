/*
 * Describes one foreground interval by its elapsed and wall-clock bounds, managed seconds, an
 * optional app name and a known flag.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

/**
 * Defaulted fields let serialized payloads that lack viewer, epoch, continuity or observation data
 * still decode.
 */
@Serializable
data class ForegroundSlice(
    val startElapsed: Long,
    val endElapsed: Long,
    val startWall: Long,
    val endWall: Long,
    val managedSeconds: Long,
    val app: String?,
    val known: Boolean,
    val viewerCategory: String = "UNCONFIRMED",
    val viewerSource: String = "DEFAULT",
    val viewerSessionId: String = "",
    val modeEpoch: Long = 0,
    val continuityId: String = "",
    val clockEpoch: Long = 0,
    val observation: UsageObservation? = null
)
