/*
 * Tracks one overlay surface from waiting to drawn to closed; a draw is queued and committed only
 * while waiting, and lose reports which phase the surface ended in.
 */
package app.tvinfo.core

class OverlayDelivery {
    private var phase = Phase.WAITING
    private var queued = false

    val waiting: Boolean get() = phase == Phase.WAITING

    fun queueDraw(): Boolean {
        // Returns true only for the first queue while still waiting.
        if (phase != Phase.WAITING || queued) return false
        queued = true
        return true
    }

    fun commitDraw(): Boolean {
        if (phase != Phase.WAITING) return false
        phase = Phase.DRAWN
        return true
    }

    fun lose(): SurfaceLoss {
        val previous = phase
        phase = Phase.CLOSED
        return when (previous) {
            Phase.WAITING -> SurfaceLoss.BEFORE_DRAW
            Phase.DRAWN -> SurfaceLoss.AFTER_DRAW
            Phase.CLOSED -> SurfaceLoss.ALREADY_CLOSED
        }
    }

    private enum class Phase { WAITING, DRAWN, CLOSED }
}
