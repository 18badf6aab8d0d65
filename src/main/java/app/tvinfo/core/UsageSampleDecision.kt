/*
 * Pairs the managed and known flags with the observation explaining them.
 */
package app.tvinfo.core

data class UsageSampleDecision(
    val managed: Boolean,
    val known: Boolean,
    val observation: UsageObservation,
)
