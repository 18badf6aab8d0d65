/*
 * Keeps one default category per device scope, gated by a revision number, and uses it to close an
 * unconfirmed viewing session. remember stores a new value only for a different scope or a higher
 * revision. forDevice falls back to CHILD for any other scope. resume hands that category to
 * ViewerSession.finish.
 */
package app.tvinfo.core

import kotlinx.serialization.Serializable

@Serializable
data class ViewerDefaults(
    val deviceScope: String = "",
    val category: String = "CHILD",
    val revision: Long = 0
) {
    /**
     * The stored category is returned only for a nonblank scope equal to deviceScope; for example,
     * stored scope "a" asked about scope "b" yields CHILD.
     */
    fun forDevice(scope: String): String = if (
        scope.isNotBlank() && scope == deviceScope &&
        category in setOf("CHILD", "SHARED")
    ) category else "CHILD"

    // Keeps the current defaults unless the update is valid and newer for the same scope;
    // an unconfirmed choice is stored as the child default.
    fun remember(
        scope: String,
        next: String,
        nextRevision: Long
    ): ViewerDefaults =
        if (
            scope.isBlank() ||
            next !in setOf(
                "CHILD",
                "SHARED",
                "UNCONFIRMED"
            ) ||
            nextRevision < 0 ||
            (deviceScope == scope && nextRevision <= revision)
        ) this
        else ViewerDefaults(
            scope,
            if (next == "UNCONFIRMED") "CHILD" else next,
            nextRevision
        )

    fun resume(
        session: ViewerSession,
        scope: String,
        boot: String,
        elapsed: Long,
        wall: Long
    ): ViewerSession {
        // Only an unconfirmed session on the same scope with no pending appointment is resumed;
        // any other session is returned unchanged.
        if (scope.isBlank() || session.deviceScope != scope || session.category != "UNCONFIRMED" || session.appointment != null) return session
        return session.finish(
            forDevice(scope),
            "DEFAULT",
            boot,
            elapsed,
            wall,
            "DEFAULT_RESUMED"
        )
    }
}
