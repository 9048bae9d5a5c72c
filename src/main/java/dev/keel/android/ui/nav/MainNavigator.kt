/*
 * Declares navigation calls. to accepts any route object, and openSessions defaults to no session.
 */
package dev.keel.android.ui.nav

/** Navigation actions usable from outside the NavHost. */
interface MainNavigator {
    fun to(route: Any)
    /** Opens the terminal, optionally at the given session. */
    fun openSessions(sessionId: String? = null)
    /** Opens a session to the saved host [hostId] and shows it in the terminal. */
    fun openConnect(hostId: String)
    /** Shows the About screen. */
    fun openAbout()
}
