/*
 * Immutable value for one weekday span with its category; equality compares every field.
 */
package app.tvinfo.core

data class RuleDaySegment(
    val weekday: Int,
    val startMinute: Int,
    val endMinute: Int,
    val category: String,
    val continuesFromPreviousDay: Boolean = false
)
