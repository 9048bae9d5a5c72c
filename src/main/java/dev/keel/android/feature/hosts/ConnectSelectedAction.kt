/*
 * Wraps HostsActions.connectSelected as a no-argument callback that the UI invokes to connect.
 */
package dev.keel.android.feature.hosts

internal class ConnectSelectedAction(val actions: HostsActions) :
    Function0<Unit> {
    override fun invoke() = actions.connectSelected()
}
