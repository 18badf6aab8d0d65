/*
 * Starts due; after unsupported(5_000), due returns false until elapsed reaches 65_000.
 */
package app.tvinfo.core

/** 设备状态同步的降级调度。 */
class DeviceSyncSchedule {
    private var nextProbe = 0L

    fun due(elapsedMs: Long): Boolean = elapsedMs >= nextProbe

    fun unsupported(elapsedMs: Long) {
        nextProbe = elapsedMs + 60_000
    }

    /** 服务器支持时恢复为立即可用。 */
    fun supported() {
        nextProbe = 0
    }
}
