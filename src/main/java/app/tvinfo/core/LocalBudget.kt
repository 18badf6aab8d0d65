/*
 * Serializable viewing limits in seconds, with rest time, optional plan and a child-quota flag.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalBudget(
    val dailySeconds: Long = 0,
    val weeklySeconds: Long = 0,
    val continuousSeconds: Long = 0,
    val restSeconds: Long = 300,
    val plan: ViewingPlan? = null,
    val todayChildQuotaActive: Boolean = false,
) {
    /**
     * An active child quota counts as a daily limit even when dailySeconds is zero or negative.
     */
    val hasDailyLimit get() = todayChildQuotaActive || dailySeconds > 0
}
