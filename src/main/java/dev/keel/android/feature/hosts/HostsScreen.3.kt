/*
 * Pairs menu-closing steps with HostsActions calls, and HostsFab shows the add-host button only
 * while hosts are visible, nothing is being selected and the screen isn't empty.
 */
package dev.keel.android.feature.hosts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.keel.android.ui.components.KeelFab

/**
 * The menu state is passed to closeMenu before the move action runs.
 */
private fun moveSelectedAndClose(actions: HostsActions, state: MutableState<Boolean>) {
    closeMenu(state, false)
    actions.moveSelected()
}

private fun selectAllAndClose(actions: HostsActions, state: MutableState<Boolean>) {
    closeMenu(state, false)
    actions.selectAll()
}

private fun editCurrentGroup(actions: HostsActions, state: HostsUiState) {
    // Requires a non-empty path, because last() throws on an empty list; the deepest path entry is
    // the group being edited.
    actions.editGroup(state.path.last().id)
}

private fun newGroupAndClose(actions: HostsActions, state: MutableState<Boolean>) {
    closeMenu(state, false)
    actions.newGroup()
}

@Composable
fun HostsFab(
    state: HostsUiState,
    hostsVisible: Boolean,
    actions: HostsActions,
) {
    // The "New host" FAB is hidden in the selection mode and on the
    // empty screen (no hosts, pinned hosts or groups while not filtering).
    val isEmpty = !state.filtering &&
        state.hosts.isEmpty() &&
        state.pinned.isEmpty() &&
        state.groups.isEmpty()
    if (hostsVisible && !state.selecting && !isEmpty) {
        // Keyed on actions, so the same function reference survives recompositions and KeelFab
        // gets a stable onClick until actions changes.
        val onNewHost = remember(actions) { actions::newHost }
        KeelFab(
            contentDescription = "New host",
            icon = Icons.Rounded.Add,
            onClick = onNewHost,
        )
    }
}
