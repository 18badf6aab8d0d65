/*
 * Enumerates five gate outcomes: READY, or expiry, lack of support, an invalid payload or
 * untrusted time.
 */
package app.tvinfo.core

enum class GateResult { READY, EXPIRED, UNSUPPORTED, INVALID_PAYLOAD, TIME_UNTRUSTED }
