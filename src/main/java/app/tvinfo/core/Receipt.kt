/*
 * Serializable record tying a command's stage to a boot id and elapsed milliseconds; reasonCode
 * may be omitted.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class Receipt(
    val commandId: String,
    val receiptSeq: Long,
    val observedAt: String,
    val bootId: String,
    val elapsedMs: Long,
    val stage: String,
    val reasonCode: String? = null,
)
