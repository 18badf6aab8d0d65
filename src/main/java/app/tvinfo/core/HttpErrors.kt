/*
 * Turns an HTTP error reply into a code string, and decides from the status and that code whether
 * a receipt failure is permanent.
 */
package app.tvinfo.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Uses body.error.code only when it is a non-blank JSON string; bad JSON or any other shape falls
 * back to a code such as HTTP_503.
 */
fun httpErrorCode(status: Int, body: String): String =
    runCatching { (protocolJson.parseToJsonElement(body).jsonObject["error"]?.jsonObject?.get("code") as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() } }.getOrNull() ?: "HTTP_$status"

/**
 * Only these exact status and code pairs count as permanent; any other status gives false.
 */
fun permanentReceiptFailure(status: Int, code: String): Boolean =
    when (status) {
        404 -> code == "NOT_FOUND"
        409 -> code == "INVALID_RECEIPT_TRANSITION" || code == "IDEMPOTENCY_CONFLICT"
        422 -> code == "INVALID_REQUEST"
        else -> false
    }
