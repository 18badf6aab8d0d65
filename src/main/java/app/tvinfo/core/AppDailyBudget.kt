/*
 * Serializable record pairing an app package with a count of seconds.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class AppDailyBudget(
    val appPackage: String,
    val seconds: Long,
)
