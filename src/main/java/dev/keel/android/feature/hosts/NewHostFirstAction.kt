/*
 * Another no-argument callback that calls HostsActions.newHost, the same as NewHostAction.
 */
package dev.keel.android.feature.hosts

internal class NewHostFirstAction(val actions: HostsActions) : Function0<Unit> {
    override fun invoke() = actions.newHost()
}
