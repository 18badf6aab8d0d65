/*
 * Callers check due before reporting and call succeeded only after a success, so a failed report
 * stays due on the next check.
 */
package app.tvinfo.core

/** 成功上报的节流器。key 变化时立即到期；同一 key 成功后至少等待 30 秒。 */
class ControlReportSchedule {
    private var lastKey: String? = null
    private var lastSuccess = 0L

    /**
     * After succeeded(100_000, "a"), due is false at 129_999 and true at 130_000.
     */
    fun due(elapsedMs: Long, key: String): Boolean =
        key != lastKey || elapsedMs - lastSuccess >= 30_000L

    fun succeeded(elapsedMs: Long, key: String) {
        lastSuccess = elapsedMs
        lastKey = key
    }

    fun reset() {
        lastSuccess = 0L
        lastKey = null
    }
}
