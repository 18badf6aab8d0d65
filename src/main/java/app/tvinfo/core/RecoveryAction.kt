/*
 * Enumerates the three recovery actions; the enum itself carries no data.
 */
package app.tvinfo.core

enum class RecoveryAction {
    RECHECK_DEADLINE,

    REPORT_UNKNOWN,

    IGNORE_TERMINAL,
}
