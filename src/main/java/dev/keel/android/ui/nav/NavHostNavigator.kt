/*
 * Carries out MainNavigator calls on a NavHostController. Both calls use launchSingleTop, so a
 * destination already on top is reused.
 */
package dev.keel.android.ui.nav

import androidx.navigation.NavHostController
import dev.keel.android.sessions.OpenTarget
import dev.keel.android.sessions.SessionManager

class NavHostNavigator(private val nav: NavHostController, private val sessions: SessionManager) : MainNavigator {
    override fun to(route: Any) = nav.navigate(route) { launchSingleTop = true }

    override fun openSessions(sessionId: String?) {
        // A null sessionId goes into the Terminal route unchanged.
        nav.navigate(dev.keel.android.ui.nav.Routes.Terminal(sessionId)) { launchSingleTop = true }
    }

    override fun openConnect(hostId: String) = openSessions(sessions.open(OpenTarget.Saved(hostId)).info.id)

    override fun openAbout() = to(Routes.About)
}
