package app.tvinfo.core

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
