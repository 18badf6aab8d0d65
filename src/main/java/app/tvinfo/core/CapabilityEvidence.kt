/*
 * Derives a capability state from evidence, checking unsupported first, then permission, then a
 * passing test on this exact firmware.
 */
package app.tvinfo.core

data class CapabilityEvidence(
    val scope: String,
    val firmware: String,
    val permissionGranted: Boolean,
    val explicitlyUnsupported: Boolean = false,
    val testPassed: Boolean = false,
    val testedFirmware: String? = null,
) {
    fun state(): CapabilityState = when {
        explicitlyUnsupported -> CapabilityState.unsupported
        !permissionGranted -> CapabilityState.permission_required
        // A passed test on other firmware, or a null tested firmware, stays unverified.
        testPassed && testedFirmware == firmware -> CapabilityState.supported
        else -> CapabilityState.unverified
    }
}
