/*
 * Lists the units durationParts emits, from largest to smallest.
 */
package app.tvinfo.core

enum class DurationUnit { HOURS, MINUTES, SECONDS }
