/*
 * Bundles the updated ledger with the chosen reason and the current app and window totals.
 */
package app.tvinfo.core

data class PlanResult(
    val ledger: PlanLedger,
    val reason: String = "",
    val hardWindowExhausted: Boolean = false,
    val restRemaining: Long = 0,
    val restFinished: Boolean = false,
    val appUsed: Long = 0,
    val windowUsed: Long = 0,
    val window: ViewingWindow? = null,
)
