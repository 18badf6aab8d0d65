package app.tvinfo.core

import kotlinx.serialization.Serializable

/**
 * 待机休息证据：启动 ID 与开始待机时的单调时钟读数。
 */
@Serializable
data class StandbyRest(
    val boot: String = "",
    val sinceElapsed: Long = -1L
) {
    /** 交互中清空；同一启动内连续待机时保留起点，否则从当前时刻重新计时。 */
    fun observe(bootId: String, elapsed: Long, interactive: Boolean): StandbyRest {
        if (interactive) return StandbyRest()
        // A new boot or an elapsed reading below the start makes the old start unusable.
        val continuous = boot == bootId && sinceElapsed >= 0 && elapsed >= sinceElapsed
        return if (continuous) this else StandbyRest(bootId, elapsed)
    }

    fun completed(bootId: String, elapsed: Long, requiredSeconds: Long): Boolean {
        val startedAt = sinceElapsed
            .takeIf { boot == bootId && it >= 0 && elapsed >= it } ?: return false
        // requiredSeconds is in seconds and elapsed in milliseconds; 300 s needs 300,000 ms.
        return elapsed - startedAt >= requiredSeconds * 1000
    }
}

/** 待机休息已满足策略要求时记入账本。 */
fun BudgetLedger.settleStandby(
    evidence: StandbyRest,
    boot: String,
    elapsed: Long,
    policy: LocalBudget
): BudgetLedger = if (evidence.completed(boot, elapsed, policy.restSeconds))
    /**
     * On completion the full policy rest is recorded and the continuous run ends, as enough rest
     * does in advance(); otherwise the ledger is unchanged.
     */
    copy(continuous = 0, rest = policy.restSeconds) else this
