package app.tvinfo.core

// Consecutive weekdays that share the same segment.
data class RuleScheduleGroup(val weekdays: List<Int>, val segment: RuleDaySegment)
