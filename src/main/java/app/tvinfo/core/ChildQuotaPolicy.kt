/*
 * Holds a serializable one-day override of the child's daily seconds and applies it to a
 * LocalBudget only when its day and zone match, otherwise leaving the budget unchanged.
 */
package app.tvinfo.core

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class ChildQuotaPolicy(
    val revision: Long, val localDate: String, val timezone: String, val seconds: Long? = null,
) {
    /**
     * The parse-and-compare step rejects non-canonical dates and zone aliases, and seconds must be
     * whole minutes up to one day.
     */
    fun valid(): Boolean = revision > 0 &&
        (seconds == null || seconds in 0..86_400 && seconds % 60 == 0L) &&
        runCatching {
            LocalDate.parse(localDate).toString() == localDate &&
                ZoneId.of(timezone).id == timezone
        }.getOrDefault(false)

    fun isCurrent(trustedDay: String?, ledgerDay: String, zone: String): Boolean =
        timezone == zone && trustedDay == localDate && trustedDay >= ledgerDay

    fun budget(base: LocalBudget, trustedDay: String?, ledgerDay: String, zone: String): LocalBudget {
        val value = seconds ?: return base
        // Without a trusted day, the ledger day is accepted only if the override does not raise an
        // existing daily limit.
        val hasBootstrapCompatibleCap = trustedDay == null && timezone == zone &&
            ledgerDay == localDate && (!base.hasDailyLimit || value <= base.dailySeconds)
        return if (isCurrent(trustedDay, ledgerDay, zone) || hasBootstrapCompatibleCap)
            base.copy(dailySeconds = value, todayChildQuotaActive = true) else base
    }
}
