/*
 * Builds the context-menu items for a host row and the tap handlers behind the row. Each menu item
 * wraps one HostsActions call in a lambda that first closes the menu with
 * setHostRowExpanded(expanded, false). The lambda is remembered per actions and ui, so it is
 * rebuilt only when either changes. The pin label reads uiState.pinned on each composition, and
 * hostRowSelectOrConnect chooses between selecting and connecting from uiState.selecting.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import dev.keel.android.R
import dev.keel.core.model.Protocol

/**
 * The context menu of a host row: connect (or open files), connect behind, edit, SFTP for SSH
 * hosts, duplicate, the pin toggle and select. Every item closes the menu before acting.
 */
@Composable
private fun ColumnScope.hostRowMenuItems(
    actions: HostsActions,
    ui: HostRowUi,
    expanded: MutableState<Boolean>,
    uiState: HostsUiState,
) {
    // Connect calls the same action whether the label reads Open files or Connect; ui.opensFiles
    // only changes the text and hides the connect-behind item.
    val connect = remember(actions, ui) { { setHostRowExpanded(expanded, false); actions.connect(ui.id) } }
    DropdownMenuItem(text = { Text(if (ui.opensFiles) "Open files" else "Connect") }, onClick = connect)
    if (!ui.opensFiles) {
        val connectBehind = remember(actions, ui) { { setHostRowExpanded(expanded, false); actions.connectBehind(ui.id) } }
        DropdownMenuItem(
            text = { Text(stringResource(R.string.hosts_connect_behind)) },
            onClick = connectBehind,
        )
    }
    val edit = remember(actions, ui) { { setHostRowExpanded(expanded, false); actions.edit(ui.id) } }
    DropdownMenuItem(text = { Text(stringResource(R.string.hosts_edit)) }, onClick = edit)
    // Only hosts whose protocol is SSH get the SFTP entry; other protocols show no item here.
    if (ui.protocol == Protocol.SSH) {
        val openSftp = remember(actions, ui) { { setHostRowExpanded(expanded, false); actions.openSftp(ui.id) } }
        DropdownMenuItem(text = { Text(stringResource(R.string.hosts_open_sftp)) }, onClick = openSftp)
    }
    val duplicate = remember(actions, ui) { { setHostRowExpanded(expanded, false); actions.duplicate(ui.id) } }
    DropdownMenuItem(text = { Text(stringResource(R.string.action_duplicate)) }, onClick = duplicate)
    // The label depends on whether this host is already among the pinned ones.
    val togglePin = remember(actions, ui) { { setHostRowExpanded(expanded, false); actions.togglePin(ui.id) } }
    // Pinned rows are mapped to ids and scanned on each recomposition, so with pinned ids [3, 7]
    // and ui.id 7 the item reads Unpin.
    DropdownMenuItem(
        text = { Text(if (ui.id in uiState.pinned.map { it.id }) "Unpin" else "Pin to top") },
        leadingIcon = { Icon(Icons.Filled.PushPin, contentDescription = null) },
        onClick = togglePin,
    )
    // Select calls toggleSelect whatever uiState.selecting is, so it works whether or not
    // selection mode is on.
    val toggleSelect = remember(actions, ui) { { setHostRowExpanded(expanded, false); actions.toggleSelect(ui.id) } }
    DropdownMenuItem(
        text = { Text("Select") },
        onClick = toggleSelect,
    )
}

/**
 * Row tap handler: while uiState.selecting is true a tap toggles the host's selection, and when it
 * is false the same tap calls connect(ui.id).
 */
private fun hostRowSelectOrConnect(
    uiState: HostsUiState,
    actions: HostsActions,
    ui: HostRowUi,
) {
    if (uiState.selecting) actions.toggleSelect(ui.id) else actions.connect(ui.id)
}

/**
 * Toggles selection without consulting uiState, unlike hostRowSelectOrConnect.
 */
private fun hostRowToggleSelect(
    actions: HostsActions,
    ui: HostRowUi,
) {
    actions.toggleSelect(ui.id)
}
