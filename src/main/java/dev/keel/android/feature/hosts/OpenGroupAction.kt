/*
 * Click callback that opens the group it holds, passing row.id to openGroup each time it runs.
 */
package dev.keel.android.feature.hosts

internal class OpenGroupAction(
                                 val actions: HostsActions,
                                 val row: GroupRowUi) : Function0<Unit> {
    override fun invoke() = actions.openGroup(row.id)
}
