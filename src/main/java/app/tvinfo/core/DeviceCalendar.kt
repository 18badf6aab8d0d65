/*
 * Calendar helpers: a default TV zone ID and week-start calculation.
 */
package app.tvinfo.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

const val DEFAULT_TV_TIMEZONE: String = "Asia/Shanghai"

/**
 * A Sunday maps to the Monday six days earlier, and a Monday maps to itself.
 */
fun LocalDate.weekStart(): LocalDate =
    with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
