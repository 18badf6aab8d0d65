/*
 * Serializable budget-usage counters, tagged by ISO date labels; an empty label counts as unset.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class BudgetLedger(
    val day: String = "",
    val week: String = "",
    val daily: Long = 0,
    val weekly: Long = 0,
    val continuous: Long = 0,
    val rest: Long = 0,
    val total: Long = 0,
)
