/*
 * Holds the session produced by apply, with flags for whether it applied, why not, and whether it
 * was scheduled.
 */
package app.tvinfo.core

data class ViewerResult(
    val session: ViewerSession,
    val applied: Boolean,
    val reason: String = "",
    val scheduled: Boolean = false
)
