/*
 * Queued telemetry record: the id is matched on acknowledgement, the time is checked for age, and
 * the body is counted toward size limits.
 */
package app.tvinfo.core

data class TelemetryQueueEntry(val id: String, val at: Long, val body: String)
