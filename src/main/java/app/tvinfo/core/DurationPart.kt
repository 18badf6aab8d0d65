/*
 * Pairs one numeric amount with its unit, as produced by durationParts.
 */
package app.tvinfo.core

data class DurationPart(val value: Long, val unit: DurationUnit)
