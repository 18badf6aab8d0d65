/*
 * Classifies power state from the interactive and display flags.
 */
package app.tvinfo.core

enum class PowerObservation { BOOT_OBSERVED, WAKE_OBSERVED, STANDBY_OBSERVED, UNKNOWN }

/**
 * Mixed or null flags give UNKNOWN, and BOOT_OBSERVED is never returned here.
 */
fun classifyDisplay(interactive: Boolean?, displayOn: Boolean?): PowerObservation = when {
    interactive == true && displayOn == true -> PowerObservation.WAKE_OBSERVED
    interactive == false && displayOn == false -> PowerObservation.STANDBY_OBSERVED
    else -> PowerObservation.UNKNOWN
}
