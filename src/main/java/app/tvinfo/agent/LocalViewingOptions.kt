/*
 * Flags for unlocking today, restoring and offline protection, all false by default.
 */
package app.tvinfo.agent

data class LocalViewingOptions(
    val canUnlockToday: Boolean = false,
    val todayUnlocked: Boolean = false,
    val canRestore: Boolean = false,
    val offlineProtection: Boolean = false
)
