/*
 * Wraps HostsActions.clearSelection as a no-argument callback that UI code can hold and invoke.
 */
package dev.keel.android.feature.hosts

internal class ClearSelectionAction(val actions: HostsActions) :
    Function0<Unit> {
    override fun invoke() = actions.clearSelection()
}
