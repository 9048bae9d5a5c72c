/*
 * Wraps HostsActions.newHost as a no-argument callback that starts creating a host.
 */
package dev.keel.android.feature.hosts

internal class NewHostAction(val actions: HostsActions) : Function0<Unit> {
    override fun invoke() = actions.newHost()
}
