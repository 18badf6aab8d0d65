/*
 * Turns viewer slots into per-day segments and folds segments with identical times, category and
 * continuation flag into groups of consecutive weekdays.
 */
package app.tvinfo.core

// Overnight slots are split at midnight into one segment for each day.
fun ruleDaySegments(slots: List<ViewerSlot>): List<RuleDaySegment> =
  slots
    .flatMap { slot ->
      if (slot.weekday !in 1..7 || slot.startMinute !in 0..1439 || slot.endMinute !in 0..1440 || slot.startMinute == slot.endMinute) {
        // Slots with out-of-range fields or zero length are dropped.
        emptyList()
      } else if (slot.endMinute > slot.startMinute) {
        listOf(RuleDaySegment(slot.weekday, slot.startMinute, slot.endMinute, slot.category))
      } else {
        // E.g. weekday 7, 1320 to 120 gives 7: 1320 to 1440 and 1: 0 to 120; the weekday wraps
        // from 7 to 1, and an end of 0 adds no second part.
        buildList {
          add(RuleDaySegment(slot.weekday, slot.startMinute, 1440, slot.category))
          if (slot.endMinute > 0) {
            add(
              RuleDaySegment(
                weekday = slot.weekday % 7 + 1,
                startMinute = 0,
                endMinute = slot.endMinute,
                category = slot.category,
                continuesFromPreviousDay = true,
              ),
            )
          }
        }
      }
    }
    .distinct()
    .sortedWith(compareBy<RuleDaySegment> { it.weekday }.thenBy { it.startMinute }.thenBy { it.endMinute }.thenBy { it.category })

fun ruleScheduleGroups(segments: List<RuleDaySegment>): List<RuleScheduleGroup> =
  segments
    .groupBy { listOf(it.startMinute, it.endMinute, it.category, it.continuesFromPreviousDay) }
    .values
    .flatMap { dayRules ->
      buildList {
        val runs = mutableListOf<MutableList<Int>>()
        val daysWithRules = dayRules.map { it.weekday }.distinct().sorted()
        // Days 1, 2, 3, 5 give runs [1, 2, 3] and [5]; days 7 and 1 never join.
        daysWithRules.forEach { weekday ->
          if (runs.isNotEmpty() && runs.last().last() + 1 == weekday) runs.last().add(weekday) else runs += mutableListOf(weekday)
        }
        // Each group takes the first segment of its key; times and category match, but its weekday
        // may not.
        runs.forEach { days -> add(RuleScheduleGroup(days.toList(), dayRules.first())) }
      }
    }
    .sortedWith(compareBy<RuleScheduleGroup> { it.weekdays.first() }.thenBy { it.segment.startMinute })
