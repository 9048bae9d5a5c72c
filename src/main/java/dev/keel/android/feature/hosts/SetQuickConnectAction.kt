/*
 * Forwards each quick-connect string it receives to HostsActions.setQuickConnect, unchanged, as a
 * callback.
 */
package dev.keel.android.feature.hosts

internal class SetQuickConnectAction(val actions: HostsActions) :
    Function1<String, Unit> {
    override fun invoke(p1: String) = actions.setQuickConnect(p1)
}
