package app.tvinfo.core

class HeartbeatSchedule(initial: ConnectionSettings = ConnectionSettings()) {
    /**
     * Invalid initial settings fall back to defaults, so settings are always valid.
     */
    var settings = if (initial.valid()) initial else ConnectionSettings()
        private set
    private var lastSuccess: Long? = null
    private var retryAfter = 0L

    // Accepts only valid settings with a newer revision, or an identical copy of the current ones.
    fun apply(value: ConnectionSettings): Boolean {
        if (!value.valid() || value.revision < settings.revision || (value.revision == settings.revision && value != settings)) return false
        settings = value
        return true
    }

    // Due once any retry delay has passed and a full heartbeat interval has elapsed since the last success.
    fun due(elapsedMs: Long) = elapsedMs >= retryAfter && (lastSuccess?.let { elapsedMs - it >= settings.heartbeatSeconds * 1000L } != false)

    fun succeeded(elapsedMs: Long) {
        lastSuccess = elapsedMs
        retryAfter = 0L
    }

    fun failed(elapsedMs: Long) {
        // lastSuccess stays, so the next attempt waits both 15 s and any remaining interval.
        retryAfter = elapsedMs + 15_000L
    }

    fun screenChanged() {
        // Clearing both makes due() true at once.
        lastSuccess = null
        retryAfter = 0L
    }
}
