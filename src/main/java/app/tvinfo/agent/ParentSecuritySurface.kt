package app.tvinfo.agent

object ParentSecuritySurface {
    private var owner: Any? = null

    @Volatile
    var visible = false
        private set

    // Only the source that showed the surface may hide it; returns whether visibility changed.
    @Synchronized
    fun update(source: Any, show: Boolean): Boolean {
        if (!show && owner !== source) return false
        val changed = visible != show
        // A later show from another source takes ownership, so only that source can then hide it.
        owner = if (show) source else null
        visible = show
        return changed
    }
}
