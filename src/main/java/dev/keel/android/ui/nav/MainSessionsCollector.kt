/*
 * On each Unit signal, opens the sessions screen if the mine supplier currently returns any live
 * sessions, and otherwise does nothing.
 */
package dev.keel.android.ui.nav

import dev.keel.android.sessions.LiveSession
import kotlinx.coroutines.flow.FlowCollector

private class MainSessionsCollector(
    private val mine: () -> List<LiveSession>,
    private val navigator: MainNavigator
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (mine().isNotEmpty()) navigator.openSessions()
    }
}
