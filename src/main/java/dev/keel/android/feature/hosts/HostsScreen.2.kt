/*
 * Draws the hosts screen's top bar in one of three modes, chosen from HostsUiState: a selection
 * bar, a search field, or a browse bar that shows the current group path. User taps are forwarded
 * to HostsActions. The overflow-menu flag and the delete-confirmation flag are MutableState values
 * owned by the caller, so they survive recomposition and the caller can read them. The bar only
 * sets the delete flag to true and never reads it back.
 */
package dev.keel.android.feature.hosts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DriveFileMove
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.SimpleField
import dev.keel.android.ui.theme.Keel

// Top bar of the hosts screen: selection actions, the search field, or the current group path
// with its actions and overflow menu.
@Composable
private fun HostsTopBar(
    state: HostsUiState,
    actions: HostsActions,
    insets: WindowInsets?,
    deleteConfirmState: MutableState<Boolean>,
    menuState: MutableState<Boolean>,
) {
    var showDeleteConfirm by deleteConfirmState
    var menuOpen by menuState
    // Example: for a path A › B › C the title is "C" and the subtitle is "Hosts › A › B". For an
    // empty path the title is "Hosts", with no subtitle and no back button.
    val crumb = state.path.lastOrNull()
    // The branches are checked in order, so when both selecting and searching are true the
    // selection bar wins and the search field is hidden.
    when {
        state.selecting -> KeelTopBar(
            title = "${state.selection.size} selected",
            onBack = actions::clearSelection, backIcon = Icons.Rounded.Close, backContentDescription = "Clear selection",
            actions = {
                KeelIconButton(Icons.Rounded.PlayArrow, "Connect selected", actions::connectSelected)
                KeelIconButton(Icons.Rounded.Delete, "Delete selected", { showDeleteConfirm = true })
                Box {
                    // This branch and the browse branch share the same menuOpen state. The menu's
                    // open state therefore carries over when the bar switches modes.
                    KeelIconButton(Icons.Rounded.MoreVert, "More", { menuOpen = true })
                    // Dismissing the menu by tapping outside it or pressing back only clears the
                    // flag. No action runs.
                    DropdownMenu(menuOpen, { menuOpen = false }, containerColor = Keel.colors.deck2) {
                        // Each item closes the menu before calling its action, so the menu is
                        // already closed by the time the action runs.
                        DropdownMenuItem(
                            text = { Text("Move to…") },
                            onClick = { menuOpen = false; actions.moveSelected() },
                            leadingIcon = { Icon(Icons.Rounded.DriveFileMove, contentDescription = null) },
                        )
                        DropdownMenuItem(
                            text = { Text("Copy to…") },
                            onClick = { menuOpen = false; actions.copySelected() },
                            leadingIcon = { Icon(Icons.Rounded.ContentCopy, contentDescription = null) },
                        )
                    }
                }
            },
            windowInsets = insets ?: TopAppBarDefaults.windowInsets,
        )
        // Closing search only turns off searching. The query is left as it is.
        state.searching -> SearchBar(state.query, actions::setQuery, { actions.setSearching(false) }, insets)
        else -> KeelTopBar(
            title = crumb?.name ?: "Hosts",
            onBack = if (state.path.isNotEmpty()) actions::navigateUp else null,
            subtitle = state.path.takeIf { it.isNotEmpty() }?.let { (listOf("Hosts") + it.dropLast(1).map { c -> c.name }).joinToString(" › ") },
            actions = {
                KeelIconButton(Icons.Rounded.Search, "Search hosts", { actions.setSearching(true) })
                if (state.path.isNotEmpty()) KeelIconButton(Icons.Rounded.Tune, "Group settings", { actions.openGroupForm(state) })
                Box {
                    // Same shared flag as the selection menu. In browse mode the only entry
                    // creates a generic SSH host.
                    KeelIconButton(Icons.Rounded.MoreVert, "More", { menuOpen = true })
                    DropdownMenu(menuOpen, { menuOpen = false }, containerColor = Keel.colors.deck2) {
                        DropdownMenuItem(
                            text = { Text("Generic SSH") },
                            onClick = { menuOpen = false; actions.newGenericSshHost() },
                            leadingIcon = { Icon(Icons.Rounded.Computer, contentDescription = null) },
                        )
                    }
                }
            },
            windowInsets = insets ?: TopAppBarDefaults.windowInsets,
        )
    }
}

/**
 * Search field row that fills the top bar. It gets keyboard focus when it first appears, and it
 * reports query changes and close requests through its callbacks.
 */
@Composable
private fun SearchBar(query: String, onQuery: (String) -> Unit, onClose: () -> Unit, insets: WindowInsets?) {
    // remember keeps one FocusRequester across recompositions, so the effect below and the field's
    // modifier refer to the same requester.
    val focus = remember { FocusRequester() }
    // The Unit key makes this run once, when the bar enters composition. Focus is taken on opening
    // search, not on every keystroke.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Row(
        Modifier.windowInsetsPadding(insets ?: TopAppBarDefaults.windowInsets).fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KeelIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "Close search", onClose, bg = Color.Transparent)
        // weight(1f) lets the field take all width left after the back button. The clear button
        // appears only while the query is non-empty. Clearing sends an empty query but keeps
        // search mode open.
        SimpleField(
            value = query, onChange = onQuery, placeholder = "Search hosts",
            modifier = Modifier.weight(1f).focusRequester(focus),
            trailing = if (query.isNotEmpty()) ({ KeelIconButton(Icons.Rounded.Close, "Clear", { onQuery("") }, size = 34, bg = Keel.colors.deck2) }) else null,
        )
    }
}
