/*
 * Inactive or deadline-free locks always deliver; otherwise an unparsable deadline or missing
 * trusted time blocks delivery.
 */
package app.tvinfo.core

import java.time.Instant

fun manualLockDeliveryAllowed(active: Boolean, deliverBy: String?, trustedNow: Long?): Boolean {
    if (!active || deliverBy == null) return true
    val expiry = runCatching { Instant.parse(deliverBy).toEpochMilli() }.getOrNull() ?: return false
    return trustedNow != null && trustedNow < expiry
}
