/*
 * Telemetry runs only after applyPolicy confirms it and while not withdrawn; identity changes and
 * network failures clear that confirmation, and withdrawal never reverses within one instance.
 */
package app.tvinfo.core

class ManagedTelemetryPolicy(storedChoice: Boolean?) {
    val defaultEnabled = true
    /**
     * A null stored choice counts as not withdrawn.
     */
    @Volatile var withdrawn = storedChoice == false
        private set
    @Volatile private var confirmed = false

    val enabled: Boolean
        get() = !withdrawn && confirmed

    fun applyPolicy(valid: Boolean, operatorEnabled: Boolean, consentSatisfied: Boolean) {
        confirmed = valid && operatorEnabled && consentSatisfied
    }

    fun identityChanged() {
        confirmed = false
    }

    fun networkFailed() {
        confirmed = false
    }

    fun withdraw() {
        withdrawn = true
        confirmed = false
    }
}
