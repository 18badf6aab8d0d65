/*
 * Records whether the user was authenticated when leaving for permission settings; complete keeps
 * the session only if so and it is still valid.
 */
package app.tvinfo.core

class PermissionSettingsReturn {
    private var authenticated = false
    var pending = false
        private set

    fun begin(authenticated: Boolean) {
        // A second begin before complete or cancel throws.
        check(!pending)
        pending = true
        this.authenticated = authenticated
    }

    fun preservesSession(sessionValid: Boolean): Boolean =
        pending && authenticated && sessionValid

    fun complete(sessionValid: Boolean): Boolean {
        val preserved = preservesSession(sessionValid)
        cancel()
        return preserved
    }

    fun cancel() {
        pending = false
        authenticated = false
    }
}
