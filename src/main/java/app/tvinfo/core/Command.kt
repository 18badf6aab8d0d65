/*
 * Describes a serializable command for one family and device that wraps a reminder request; status
 * defaults to ACCEPTED.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class Command(
    val commandId: String,
    val familyId: String,
    val deviceId: String,
    val issuedAt: String,
    val startBefore: String,
    val executionDeadline: String,
    val request: ReminderRequest,
    val status: String = "ACCEPTED",
)
