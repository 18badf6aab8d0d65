/*
 * Maps a viewer report's HTTP status and error code to retry, quarantine or reconcile. Only the
 * listed status and code pairs avoid retrying, so any unknown combination, including other 409
 * codes, falls to RETRY.
 */
package app.tvinfo.core

enum class ViewerReportFailure { RETRY, QUARANTINE, RECONCILE }

fun viewerReportFailure(status: Int, code: String): ViewerReportFailure = when {
    status == 409 && code == "VIEWER_STATE_CHANGED" -> ViewerReportFailure.RECONCILE
    status == 409 && code in setOf(
        "INVALID_RECEIPT_TRANSITION",
        "IDEMPOTENCY_CONFLICT"
    ) -> ViewerReportFailure.QUARANTINE
    status in setOf(400, 422) && code in setOf(
        "INVALID_REQUEST",
        "INVALID_VIEWER_REPORT",
        "INVALID_SCHEMA"
    ) -> ViewerReportFailure.QUARANTINE
    status == 404 && code == "NOT_FOUND" -> ViewerReportFailure.QUARANTINE
    else -> ViewerReportFailure.RETRY
}
