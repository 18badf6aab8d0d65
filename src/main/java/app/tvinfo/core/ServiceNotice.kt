/*
 * Immutable value holding a notice kind with deadline and remaining milliseconds.
 */
package app.tvinfo.core

data class ServiceNotice(val kind: String, val deadlineMillis: Long, val remainingMillis: Long)
