/*
 * Wraps HostsActions.quickConnect as a no-argument callback that the UI invokes.
 */
package dev.keel.android.feature.hosts

internal class QuickConnectAction(val actions: HostsActions) :
    Function0<Unit> {
    override fun invoke() = actions.quickConnect()
}
