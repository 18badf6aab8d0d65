package app.tvinfo.core

/**
 * Chosen by viewerReportFailure from the response status and code.
 */
enum class ViewerReportFailure { RETRY, QUARANTINE, RECONCILE }
