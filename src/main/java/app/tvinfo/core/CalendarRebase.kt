/*
 * Computes two day offsets once at construction, then rewrites ledger and latch labels through one
 * shift helper, leaving the counters unchanged.
 */
package app.tvinfo.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Moves stored day and week labels by the calendar distance between [previous] and [current].
 */
class CalendarRebase(previous: LocalDate, current: LocalDate) {
    private val days = ChronoUnit.DAYS.between(previous, current)
    /**
     * Week labels shift by the distance between the two weekStart dates, not by the raw day gap.
     */
    private val weekDays = ChronoUnit.DAYS.between(previous.weekStart(), current.weekStart())

    /**
     * Empty labels and zero offsets pass through unparsed; any other label must be an ISO date, or
     * parsing throws.
     */
    private fun shifted(label: String, offset: Long): String =
        if (label.isEmpty() || offset == 0L) label else LocalDate.parse(label).plusDays(offset).toString()

    fun day(label: String): String = shifted(label, days)
    private fun week(label: String): String = shifted(label, weekDays)

    fun budget(value: BudgetLedger): BudgetLedger =
        value.copy(day = day(value.day), week = week(value.week))

    fun plan(value: PlanLedger): PlanLedger =
        value.copy(day = day(value.day), blockedAppsDay = day(value.blockedAppsDay))

    fun latch(value: ControlLatch): ControlLatch =
        value.copy(periodDay = day(value.periodDay), periodWeek = week(value.periodWeek))
}
