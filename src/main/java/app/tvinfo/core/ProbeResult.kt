/*
 * Holds a code, an observed string and a CapabilityState together.
 */
package app.tvinfo.core

data class ProbeResult(val code: String, val observed: String, val state: CapabilityState)
