/*
 * Wraps HostsActions.up as a no-argument callback for navigating up.
 */
package dev.keel.android.feature.hosts

internal class UpAction(val actions: HostsActions) : Function0<Unit> {
    override fun invoke() = actions.up()
}
