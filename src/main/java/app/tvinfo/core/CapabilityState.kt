/*
 * Possible capability states, as produced by evaluating capability evidence.
 */
package app.tvinfo.core

enum class CapabilityState { supported, unsupported, permission_required, unverified }
