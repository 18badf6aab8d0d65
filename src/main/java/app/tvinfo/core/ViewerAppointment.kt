/*
 * Serializable record pairing a ViewerCommand with its boot id and wall and elapsed acceptance
 * times.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class ViewerAppointment(
    val command: ViewerCommand,
    val bootId: String,
    val acceptedWall: Long,
    val acceptedElapsed: Long,
    val startClockVersion: Int = 0,
)
