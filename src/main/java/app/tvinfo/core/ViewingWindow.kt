package app.tvinfo.core

import kotlinx.serialization.Serializable

/**
 * A viewing window: the [weekdays] it applies to, its [startMinute] and
 * [endMinute], and its viewing budget in seconds.
 */
@Serializable
data class ViewingWindow(
    val id: String,
    val weekdays: List<Int>,
    val startMinute: Int,
    val endMinute: Int,
    val budgetSeconds: Long,
)
