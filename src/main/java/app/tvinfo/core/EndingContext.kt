/*
 * Inputs for the current viewing state and any active manual, relief, override or rest countdowns.
 */
package app.tvinfo.core

import java.time.ZonedDateTime

data class EndingContext(
    val watching: Boolean,
    val blocked: Boolean,
    val localTime: ZonedDateTime? = null,
    val manualSeconds: Long = 0,
    val reliefSeconds: Long = 0,
    val reliefMode: String = "NONE",
    val overrideSeconds: Long = 0,
    val restSeconds: Long = 0
)
