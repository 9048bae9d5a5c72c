/*
 * Settings callback that passes its row's id to editGroup each time it runs.
 */
package dev.keel.android.feature.hosts

internal class EditGroupAction(
                                 val actions: HostsActions,
                                 val row: GroupRowUi) : Function0<Unit> {
    override fun invoke() = actions.editGroup(row.id)
}
