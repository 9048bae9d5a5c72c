/*
 * Declares navigation calls. to accepts any route object, and openSessions defaults to no session.
 */
package dev.keel.android.ui.nav

/** Navigation actions usable from outside the NavHost. */
interface MainNavigator {
    fun to(route: Any)
    /** Opens the terminal, optionally at the given session. */
    fun openSessions(sessionId: String? = null)
}
