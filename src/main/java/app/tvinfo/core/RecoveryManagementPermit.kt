package app.tvinfo.core

/**
 * A single-use permit bound to one device, password revision and session
 * generation, valid only while the elapsed time is below [expiresElapsed].
 */
class RecoveryManagementPermit(
    private val device: String,
    private val passwordRevision: Long,
    private val sessionGeneration: Long,
    private val expiresElapsed: Long,
) {
    /**
     * The consumed flag is never reset, so a permit succeeds only once.
     */
    private var consumed = false
    @Synchronized
    fun valid(
        deviceId: String,
        revision: Long,
        generation: Long,
        elapsed: Long,
    ): Boolean = !consumed && deviceId == device &&
        revision == passwordRevision &&
        generation == sessionGeneration &&
        elapsed >= 0L &&
        elapsed < expiresElapsed

    @Synchronized
    fun consume(
        deviceId: String,
        revision: Long,
        generation: Long,
        elapsed: Long,
    ): Boolean {
        // Both methods synchronize on this permit, so the check and the flag update are one step.
        // Two concurrent calls cannot both succeed. Expiry is exclusive, and negative elapsed
        // values are rejected.
        if (!valid(deviceId, revision, generation, elapsed)) return false
        consumed = true
        return true
    }
}
