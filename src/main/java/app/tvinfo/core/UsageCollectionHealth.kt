/*
 * Models usage-collection health as serializable strings, and derives the state string from
 * service, permission, clock-trust and sample-age inputs, checked in a fixed priority order.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class UsageCollectionHealth(
    val state: String,
    val serviceState: String,
    val lastSampleAt: String? = null,
)

fun usageCollectionState(
    serviceAllowed: Boolean,
    permission: Boolean,
    trusted: Boolean,
    sampleMillis: Long?,
    nowMillis: Long?,
    failed: Boolean = false,
): String =
    when {
        failed -> "ERROR"
        !serviceAllowed -> "PAUSED_SERVICE"
        !permission -> "PERMISSION_REQUIRED"
        !trusted -> "TIME_UNTRUSTED"
        /**
         * Example: a sample at 1_000 with now at 95_000 is 94_000 ms old and waits; a sample dated
         * after now gives a negative age and also waits.
         */
        sampleMillis==null || nowMillis==null -> "WAITING_SAMPLE"
        // A sample counts as current for up to 90 seconds.
        nowMillis-sampleMillis !in 0..90_000 -> "WAITING_SAMPLE"
        else -> "RUNNING"
    }
