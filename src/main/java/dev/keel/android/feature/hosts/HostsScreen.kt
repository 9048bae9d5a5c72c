/*
 * Renders the hosts screen from an immutable HostsUiState and sends every user intent through
 * HostsActions. Two remembered flags hold UI-only state, the delete-confirmation dialog and the
 * top-bar menu, and the top bar changes them through callbacks. System back is intercepted only
 * while a selection, search or non-empty path remains. Content crossfades when the path changes,
 * and the dialog closes itself before asking actions to delete the selection.
 */
package dev.keel.android.feature.hosts

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DriveFileMove
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.R
import dev.keel.android.ui.AppKeys
import dev.keel.android.ui.LocalWindow
import dev.keel.android.ui.components.GlyphTile
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelFab
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.SimpleField
import dev.keel.android.ui.components.StatusDot
import dev.keel.android.ui.components.TagChip
import dev.keel.android.ui.components.onMiddleClick
import dev.keel.android.ui.glyph
import dev.keel.android.ui.label
import dev.keel.android.ui.relativeTime
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.monoMedium
import dev.keel.android.ui.theme.parseHexColor
import dev.keel.android.ui.unknownProtocolGlyph
import dev.keel.core.model.Protocol
import java.util.Locale

@OptIn(ExperimentalAnimationApi::class)
@Composable
fun HostsScreen(
    state: HostsUiState,
    actions: HostsActions,
    modifier: Modifier = Modifier,
    selectedHostId: String? = null,
    showFab: Boolean = true,
    topInsets: WindowInsets? = null,
) {
    // Set only by the top bar's delete callback and cleared by either dialog button, so the dialog
    // reads the selection size each time it recomposes.
    var pendingDelete by remember { mutableStateOf(false) }
    // Hoisted here so the top bar reads menuOpen and reports changes through onMenuOpenChange in
    // both top-bar branches below.
    var menuOpen by remember { mutableStateOf(false) }

    // Map system back onto the app's own back-stack (clear selection → close
    // search → navigate up). Only enabled while there is in-app state to unwind.
    val systemBack = state.selecting || state.searching || state.path.isNotEmpty()
    // Keyed on state and actions so the lambda captures the current flags, not the ones from the
    // first composition.
    val onSystemBack = remember(state, actions) {
        {
            // Order sets priority: if selecting and searching are both true, the first back press
            // only clears the selection and a second press closes search.
            when {
                state.selecting -> actions.clearSelection()
                state.searching -> actions.setSearching(false)
                else -> actions.up()
            }
        }
    }
    BackHandler(enabled = systemBack, onBack = onSystemBack)

    // With zero content insets, the content padding covers only the bars, and system insets are
    // left to the caller or to topInsets.
    Scaffold(
        modifier = modifier,
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0),
        topBar = {
            if (topInsets != null) {
                // Only caller-supplied insets pad the bar; with null, the bar gets no inset
                // handling here.
                Box(Modifier.fillMaxWidth().windowInsetsPadding(topInsets)) {
                    HostsTopBar(
                        state,
                        actions,
                        onDelete = { pendingDelete = true },
                        menuOpen = menuOpen,
                        onMenuOpenChange = { menuOpen = it },
                        insets = WindowInsets(0),
                    )
                }
            } else HostsTopBar(
                state,
                actions,
                onDelete = { pendingDelete = true },
                menuOpen = menuOpen,
                onMenuOpenChange = { menuOpen = it },
            )
        },
        floatingActionButton = { if (!state.selecting && showFab) HostsFab(state, true, actions) },
    ) { pad ->
        updateTransition(state, label = "hostsPath").Crossfade(
            animationSpec = tween(200),
            modifier = Modifier.fillMaxSize().padding(pad),
            contentKey = { it.path },
        ) { shown ->
            Column(Modifier.fillMaxSize()) {
                // The snippet strip is left out when there are no snippets, so the list starts at
                // the top.
                if (shown.snippets.isNotEmpty()) SnippetStrip(shown.snippets, actions)
                HostList(shown, actions, selectedHostId, searchOnly = shown.searching)
            }
        }
    }

    if (pendingDelete) {
        // With 3 selected, this gives "Delete 3 hosts?" and the plural body; exactly 1 picks the
        // singular title and text.
        val n = state.selection.size
        // Confirm clears pendingDelete before calling deleteSelected, so the dialog is gone
        // however that call changes the selection.
        KeelDialog(
            title = if (n == 1) "Delete this host?" else "Delete $n hosts?",
            onDismiss = remember { { pendingDelete = false } },
            confirmLabel = "Delete",
            onConfirm = remember(actions) { { pendingDelete = false; actions.deleteSelected() } },
            destructive = true,
            content = {
                val body =
                    if (n == 1)
                        "The saved session, machine and any stored credentials for it " +
                            "are removed. Your workspace remembers which sessions were open on " +
                            "other devices, so they can be restored if needed."
                    else
                        "The saved sessions, machines and stored credentials for these hosts " +
                            "are removed. Your workspace remembers which sessions were open on " +
                            "other devices, so they can be restored if needed."
                Text(body, color = Keel.colors.textDim)
            },
        )
    }
}

/*
 * Draws the hosts screen's top bar in one of three modes, chosen from HostsUiState: a selection
 * bar, a search field, or a browse bar that shows the current group path. User taps are forwarded
 * to HostsActions. The overflow-menu flag and the delete-confirmation flag are MutableState values
 * owned by the caller, so they survive recomposition and the caller can read them. The bar only
 * sets the delete flag to true and never reads it back.
 */
// Top bar of the hosts screen: selection actions, the search field, or the current group path
// with its actions and overflow menu.
@Composable
private fun HostsTopBar(
    state: HostsUiState,
    actions: HostsActions,
    onDelete: () -> Unit,
    menuOpen: Boolean,
    onMenuOpenChange: (Boolean) -> Unit,
    insets: WindowInsets? = null,
) {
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
                KeelIconButton(Icons.Rounded.Delete, "Delete selected", onDelete)
                Box {
                    // This branch and the browse branch share the same menuOpen state. The menu's
                    // open state therefore carries over when the bar switches modes.
                    KeelIconButton(Icons.Rounded.MoreVert, "More", { onMenuOpenChange(true) })
                    // Dismissing the menu by tapping outside it or pressing back only clears the
                    // flag. No action runs.
                    DropdownMenu(menuOpen, { onMenuOpenChange(false) }, containerColor = Keel.colors.deck2) {
                        // Each item closes the menu before calling its action, so the menu is
                        // already closed by the time the action runs.
                        DropdownMenuItem(
                            text = { Text("Move to…") },
                            onClick = { onMenuOpenChange(false); actions.moveSelected() },
                            leadingIcon = { Icon(Icons.Rounded.DriveFileMove, contentDescription = null) },
                        )
                        DropdownMenuItem(
                            text = { Text("Copy to…") },
                            onClick = { onMenuOpenChange(false); actions.copySelected() },
                            leadingIcon = { Icon(Icons.Rounded.ContentCopy, contentDescription = null) },
                        )
                        DropdownMenuItem(text = { Text("Select all") }, onClick = { onMenuOpenChange(false); actions.selectAll() })
                    }
                }
            },
            windowInsets = insets ?: TopAppBarDefaults.windowInsets,
        )
        // Closing search only turns off searching. The query is left as it is.
        state.searching -> SearchBar(state.query, actions::setQuery, { actions.setSearching(false) }, insets)
        else -> KeelTopBar(
            title = crumb?.name ?: "Hosts",
            onBack = if (state.path.isNotEmpty()) actions::up else null,
            subtitle = state.path.takeIf { it.isNotEmpty() }?.let { (listOf("Hosts") + it.dropLast(1).map { c -> c.name }).joinToString(" › ") },
            actions = {
                KeelIconButton(Icons.Rounded.Search, "Search hosts", { actions.setSearching(true) })
                if (state.path.isNotEmpty()) KeelIconButton(Icons.Rounded.Tune, "Group settings", { editCurrentGroup(actions, state) })
                Box {
                    // Same shared flag as the selection menu. In browse mode the entries create
                    // a generic SSH host or a group inside the open one.
                    KeelIconButton(Icons.Rounded.MoreVert, "More", { onMenuOpenChange(true) })
                    DropdownMenu(menuOpen, { onMenuOpenChange(false) }, containerColor = Keel.colors.deck2) {
                        DropdownMenuItem(
                            text = { Text("Generic SSH") },
                            onClick = { onMenuOpenChange(false); actions.newHost() },
                            leadingIcon = { Icon(Icons.Rounded.Computer, contentDescription = null) },
                        )
                        DropdownMenuItem(
                            text = { Text("New group") },
                            onClick = { onMenuOpenChange(false); actions.newGroup() },
                            leadingIcon = { Icon(Icons.Rounded.CreateNewFolder, contentDescription = null) },
                        )
                    }
                }
            },
            windowInsets = insets ?: TopAppBarDefaults.windowInsets,
        )
    }
}

/*
 * Pairs menu-closing steps with HostsActions calls, and HostsFab shows the add-host button only
 * while hosts are visible, nothing is being selected and the screen isn't empty.
 */
/**
 * The menu state is passed to closeMenu before the move action runs.
 */
/** Closes a menu whose open flag the caller owns. */
private fun closeMenu(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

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

/*
 * Renders one host entry of the hosts list from a HostRowUi and the shared HostsUiState, and
 * formats a group's count summary. Clicks, middle-clicks and secondary clicks go back through
 * HostsActions. The open state of the restart menu lives inside each row, while the selection, the
 * clock and selecting mode come from the shared state.
 */
/**
 * Counts are pluralised and joined by a middle dot, so 3 hosts and 1 subgroup give "3 hosts · 1
 * subgroup". Subgroups are dropped at zero, but the host count always appears, even as "0 hosts".
 */
internal fun groupSummary(g: GroupRowUi): String = buildList {
    add(if (g.hostCount == 1) "1 host" else "${g.hostCount} hosts")
    if (g.groupCount > 0) {
        add(if (g.groupCount == 1) "1 subgroup" else "${g.groupCount} subgroups")
    }
}.joinToString(" \u00b7 ")

@Composable
internal fun HostRow(
    ui: HostRowUi,
    state: HostsUiState,
    actions: HostsActions,
    highlighted: Boolean,
) {
    // Both real selection and caller highlighting feed KeelRow's selected flag, but the leading
    // label sees only the real selection.
    val selected = ui.id in state.selection
    // Remembered per row and passed to the trailing actions together with a setter, so they can
    // open and close the restart menu.
    val restartOpen = remember { mutableStateOf(false) }
    KeelRow(
        title = ui.label,
        // Middle-click connects in the background, except for hosts that open files.
        modifier = Modifier.onMiddleClick { if (ui.opensFiles) actions.connect(ui.id) else actions.connectBehind(ui.id) },
        subtitle = ui.address,
        true,
        accent = parseHexColor(ui.accent),
        selected = selected || highlighted,
        leading = { HostRowBadge(ui, selected) },
        trailing = { HostRowActions(state, ui, restartOpen, actions) },
        // The tag row is left out when there is nothing to show in it.
        tags = relativeTime(ui.lastConnectedAt, state.now).let { lastConnected ->
            if (ui.tags.isEmpty() && ui.groupName == null && !ui.live && lastConnected == null) {
                null
            } else {
                {
                    // The relative time is computed once, then used both in the emptiness check
                    // and in the tags. Tags wrap onto at most two lines with 4 dp gaps.
                    FlowRow(
                        modifier = Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                        maxLines = 2,
                    ) { HostRowTags(ui, lastConnected) }
                }
            }
        },
        onClick = { hostRowSelectOrConnect(state, actions, ui) },
        onSecondaryClick = { hostRowToggleSelect(actions, ui) },
        onClickLabel = if (state.selecting) "Toggle selection" else if (ui.opensFiles) "Open files" else "Connect",
    )
}

/*
 * Draws the parts of one host row in a list: a badge tile, a flowing line of status text and tag
 * chips, and an overflow actions menu. The badge shows a check when the row is selected, otherwise
 * the protocol glyph, or a placeholder glyph for an unknown protocol. The caller owns the menu's
 * open flag as a MutableState, and both the button and the dismiss handler write to it. The whole
 * menu is left out while the list is in selecting mode.
 */
@Composable
internal fun HostRowBadge(
    ui: HostRowUi,
    selected: Boolean,
) {
    Box {
        // Selection comes first, so a selected row shows the check tile in place of any protocol
        // glyph.
        if (selected) {
            GlyphTile(
                icon = Icons.Rounded.CheckCircle,
                contentDescription = "Selected",
                tint = Keel.colors.signalInk,
                containerColor = Keel.colors.signal,
            )
        } else if (ui.unknownProtocol != null) {
            // Unrecognised protocol: placeholder glyph, with the raw protocol name in the description.
            GlyphTile(
                icon = unknownProtocolGlyph,
                contentDescription = "Unknown connection type ${ui.unknownProtocol}",
            )
        } else {
            GlyphTile(icon = ui.protocol.glyph(), contentDescription = ui.protocol.label())
        }
        // The live dot is hidden on selected rows so it never sits over the check tile. Its
        // hull-coloured ring sets it apart from the tile underneath.
        if (ui.live && !selected) {
            StatusDot(
                color = Keel.colors.sea,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(1.dp)
                    .border(2.dp, Keel.colors.hull, RoundedCornerShape(50)),
                size = 10.dp,
            )
        }
    }
}

@Composable
private fun FlowRowScope.HostRowTags(
    ui: HostRowUi,
    lastConnectedLabel: String?,
) {
    // Live status takes priority over the last-connected text. Neither appears when the host is
    // not live and no label is given.
    if (ui.live) {
        Text(
            text = "Open now",
            modifier = Modifier.padding(end = 4.dp),
            color = Keel.colors.sea,
            style = MaterialTheme.typography.labelSmall,
        )
    } else if (lastConnectedLabel != null) {
        // Only the first character is lowercased, so "Yesterday" becomes "Connected yesterday".
        // Locale.ROOT keeps the result the same on every device locale.
        Text(
            text = "Connected ${lastConnectedLabel.replaceFirstChar { it.lowercase(Locale.ROOT) }}",
            modifier = Modifier.padding(end = 4.dp),
            color = Keel.colors.ink3,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // The group chip comes before the tag chips and does not count toward the three-tag limit.
    ui.groupName?.let {
        TagChip(text = it)
    }
    // At most three tags get chips. With five tags, three chips appear, followed by "+2".
    ui.tags.take(3).forEach {
        TagChip(text = it)
    }
    if (ui.tags.size > 3) {
        Text(
            text = "+${ui.tags.size - 3}",
            color = Keel.colors.ink3,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
internal fun RowScope.HostRowActions(
    state: HostsUiState,
    ui: HostRowUi,
    menuOpen: MutableState<Boolean>,
    actions: HostsActions,
) {
    // In selecting mode no button or menu is composed, so nothing reads or changes menuOpen.
    if (!state.selecting) {
        Box {
            KeelIconButton(
                icon = Icons.Rounded.MoreVert,
                contentDescription = "Actions for ${ui.label}",
                onClick = { menuOpen.value = true },
            )
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false },
                containerColor = Keel.colors.deck2,
            ) {
                hostRowMenuItems(actions, ui, menuOpen, state)
            }
        }
    }
}

/*
 * Builds the context-menu items for a host row and the tap handlers behind the row. Each menu item
 * wraps one HostsActions call in a lambda that first closes the menu with
 * setHostRowExpanded(expanded, false). The lambda is remembered per actions and ui, so it is
 * rebuilt only when either changes. The pin label reads uiState.pinned on each composition, and
 * hostRowSelectOrConnect chooses between selecting and connecting from uiState.selecting.
 */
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

/** Opens or closes a host row's menu. */
private fun setHostRowExpanded(expanded: MutableState<Boolean>, open: Boolean) {
    expanded.value = open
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

/*
 * Renders a single-line quick-connect input for a user@host:port target, with a bolt icon, an
 * inline placeholder, a connect arrow and an optional error line. The caller owns the text: each
 * edit goes out through onChange and comes back as value, and both the keyboard Go action and the
 * arrow call onGo. Focus requests arrive through a shared AppKeys flow tagged with a window. The
 * field takes focus only when that tag matches its own window, then resets the flow to null so
 * each request is handled once.
 */
// --- Quick connect ---

@Composable
internal fun QuickConnectField(
    value: String,
    error: String?,
    onChange: (String) -> Unit,
    onGo: () -> Unit,
) {
    val colors = Keel.colors
    // Remembered so the same requester survives recomposition; it is attached to the text field
    // below, which is what requestFocus acts on.
    val quickFocus = remember { FocusRequester() }
    // Collected with lifecycle awareness, so requests are only observed while this screen's
    // lifecycle is at least started.
    val pendingFocus by AppKeys.focusQuickConnect.collectAsStateWithLifecycle()
    val window = LocalWindow.current
    // Take focus when a quick-connect focus request targets this window, then clear the request.
    LaunchedEffect(pendingFocus) {
        if (pendingFocus == window) {
            // requestFocus can throw if the requester is not yet attached to a laid-out node;
            // runCatching swallows that so the request is still cleared.
            runCatching { quickFocus.requestFocus() }
            // Cleared whether or not focus succeeded, so a request is attempted once rather than
            // retried on every recomposition.
            AppKeys.focusQuickConnect.value = null
        }
    }

    Box(
        Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(8.dp)).background(colors.deck)
                .border(
                    1.dp, if (error != null) colors.coral else colors.rigging, RoundedCornerShape(8.dp)
                ).padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                Icons.Rounded.Bolt,
                null,
                tint = colors.signal,
                modifier = Modifier.size(20.dp)
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the text area all width left between the icon and the arrow button.
            Box(Modifier.weight(1f)) {
                // Box stacks its children, so the placeholder draws beneath the text field and
                // disappears once any character is typed.
                if (value.isEmpty()) Text(
                    "user@host:port",
                    color = colors.ink3,
                    style = monoMedium
                )
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth().focusRequester(quickFocus)
                        .semantics { contentDescription = "Quick connect, user at host colon port" },
                    textStyle = monoMedium.copy(color = colors.ink),
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Go
                    ),
                    keyboardActions = KeyboardActions(onGo = { onGo() }),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.signal)
                )
            }
            // Enabled state and tint share one test, so whitespace-only input such as "  " both
            // disables and greys the arrow.
            KeelIconButton(
                icon = Icons.AutoMirrored.Rounded.ArrowForward,
                contentDescription = "Connect",
                onClick = onGo,
                enabled = value.isNotBlank(),
                tint = if (value.isNotBlank()) colors.signal else colors.ink3
            )
        }
    }
    // Emitted as a sibling after the Box, so where it lands depends on the caller's layout; in a
    // Column it sits under the bordered row.
    if (error != null) Text(
        error, modifier = Modifier.padding(
            horizontal = 20.dp
        ), style = MaterialTheme.typography.bodySmall, color = Keel.colors.coral
    )
}

/*
 * Renders a stateless search bar for the hosts screen. The caller owns the query text and gets
 * every edit through onQuery, and closing is left to onClose. The text field takes keyboard focus
 * once, when the bar first enters composition. The bar pads itself below the given or default top
 * window insets, so it can sit where a top app bar would.
 */
/**
 * Search bar of the hosts screen: a close button, a text field with a
 * placeholder when empty, a clear button when filled, and a divider below.
 */
@Composable
private fun SearchBar(
    query: String,
    onQuery: (String) -> Unit,
    onClose: () -> Unit,
    topInsets: WindowInsets?,
) {
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, this effect runs only once per entry into composition, so focus is not
    // requested again on later recompositions. runCatching discards any exception from
    // requestFocus, so a failed request leaves the bar open without the keyboard instead of
    // crashing.
    LaunchedEffect(Unit) {
        runCatching { focusRequester.requestFocus() }
    }
    // Null falls back to the top app bar's window insets.
    val barInsets = topInsets ?: TopAppBarDefaults.windowInsets
    // The background comes before the insets padding, so the hull colour also fills the inset area
    // above the row.
    Column(
        modifier = Modifier
            .background(Keel.colors.hull)
            .windowInsetsPadding(barInsets),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KeelIconButton(
                icon = Icons.Rounded.Close,
                contentDescription = "Close search",
                onClick = onClose,
            )
            // weight(1f) gives the field all the width left after the close button and, when
            // shown, the clear button. The field shrinks when the clear button appears.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
            ) {
                // The placeholder is drawn first in the Box, so the text field sits above it. Any
                // character hides it, even a single space.
                if (query.isEmpty()) {
                    Text(
                        "Search label, address or tag",
                        style = MaterialTheme.typography.bodyLarge,
                        color = Keel.colors.ink3,
                    )
                }
                // The field only shows what query holds, so typing has no visible effect unless
                // the caller writes the new value back. ImeAction.Search changes only the
                // keyboard's action key, because no keyboardActions are set.
                BasicTextField(
                    value = query,
                    onValueChange = onQuery,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = Keel.colors.ink),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search, autoCorrectEnabled = false),
                    cursorBrush = SolidColor(Keel.colors.signal),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .semantics { contentDescription = "Search hosts" },
                )
            }
            // Clearing sends an empty string through onQuery instead of calling onClose, so the
            // bar stays open and the placeholder comes back.
            if (query.isNotEmpty()) {
                KeelIconButton(
                    icon = Icons.Rounded.Cancel,
                    contentDescription = "Clear search",
                    onClick = { onQuery("") },
                )
            }
        }
        // The divider sits below the 64 dp row, inside the padded Column.
        HorizontalDivider(color = Keel.colors.riggingSoft)
    }
}

/*
 * Wraps HostRow, HostsScreen, QuickConnectField and SearchBar in internal composables that pass
 * every argument through unchanged and in the same order.
 */
// Helpers that re-invoke the screen's composables from their recompose scopes,
// plus a state reader for the quick-connect field.
private fun quickConnectFieldValue(state: State<String>): String = state.value

/**
 * Adds no state of its own, so the row's output depends only on these four arguments.
 */
@Composable
internal fun hostRowScope(
  ui: HostRowUi,
  state: HostsUiState,
  actions: HostsActions,
  isSelected: Boolean,
) { HostRow(ui, state, actions, isSelected) }

/**
 * Modifier and insets have no defaults here, so every caller must supply both.
 */
@Composable
internal fun hostsScreenScope(
  state: HostsUiState,
  actions: HostsActions,
  modifier: Modifier,
  query: String,
  isCompact: Boolean,
  insets: WindowInsets,
) { HostsScreen(state, actions, modifier, query, isCompact, insets) }

/**
 * Keeps no copy of text, so the caller must hold it and update it from onValueChange.
 */
@Composable
internal fun quickConnectFieldScope(
  text: String,
  placeholder: String,
  onValueChange: (String) -> Unit,
  onAction: () -> Unit,
) { QuickConnectField(text, placeholder, onValueChange, onAction) }

/**
 * Both callbacks reach SearchBar untouched, with nothing wrapped around them.
 */
@Composable
internal fun searchBarScope(
  query: String,
  onQueryChange: (String) -> Unit,
  onSearch: () -> Unit,
  insets: WindowInsets,
) { SearchBar(query, onQueryChange, onSearch, insets) }
