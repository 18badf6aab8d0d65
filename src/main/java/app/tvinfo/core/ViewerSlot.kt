/*
 * Serializable weekday slot that assigns a category between two minute values.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class ViewerSlot(
    val weekday: Int,
    val startMinute: Int,
    val endMinute: Int,
    val category: String
)
