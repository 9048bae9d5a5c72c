/*
 * Renders the snippets feature from an immutable SnippetsUiState and sends every user intent to
 * SnippetsActions, such as query edits, opening the editor, running and adding packs. The screen
 * never changes data itself. The only local state is whether the search field and the starter-pack
 * sheet are visible, plus each row's run-menu flag. The pack sheet returns the chosen pack ids
 * through a callback. The screen closes the sheet and then forwards those ids to addPacks.
 * RunResultsSheet is a separate sheet that only displays per-host outcomes it is given.
 */
package dev.keel.android.feature.snippets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.LibraryAdd
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.KeelFab
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.KeelTextButton
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.EmptyState
import dev.keel.android.ui.components.ListRow
import dev.keel.android.ui.components.PrimaryButton
import dev.keel.android.ui.components.SecondaryButton
import dev.keel.android.ui.components.SectionHeader
import dev.keel.android.ui.components.StatusDot
import dev.keel.android.ui.components.TagChip
import dev.keel.android.ui.theme.Keel

/**
 * Snippets tab: an optional search field, folder chips when any folders are named,
 * snippet rows grouped by folder, and the floating new-snippet button.
 * [selectedId] highlights the row of the open snippet; [topInsets] overrides the
 * top bar's default window insets.
 */
@Composable
fun SnippetsScreen(
    state: SnippetsUiState,
    actions: SnippetsActions,
    selectedId: String? = null,
    topInsets: WindowInsets? = null,
) {
    // Visibility of the search field and of the starter-pack sheet.
    var searchOpen by remember { mutableStateOf(false) }
    // Both the top-bar button and the empty-state secondary button set this flag, so either one
    // opens the same sheet.
    var packsOpen by remember { mutableStateOf(false) }

    // The sheet clears its own flag before calling addPacks, so it is already closed when the
    // actions run, and a dismiss gesture just clears the flag.
    if (packsOpen) {
        SnippetPacksSheet(
            packs = state.packs,
            onAdd = { ids ->
                packsOpen = false
                actions.addPacks(ids)
            },
            onDismiss = { packsOpen = false },
        )
    }

    // Zero content insets make pad cover only the top bar and scaffold chrome; the list's 96dp
    // bottom padding keeps the last rows clear of the FAB.
    Scaffold(
        topBar = {
            KeelTopBar(
                title = "Snippets",
                actions = {
                    KeelIconButton(
                        icon = Icons.Rounded.Search,
                        contentDescription = "Search snippets",
                        onClick = {
                            searchOpen = !searchOpen
                            if (!searchOpen) actions.setQuery("")
                        },
                    )
                    if (state.packs.isNotEmpty()) {
                        // The starter-pack button only appears when packs is non-empty, which
                        // matches the sheet and the empty-state button.
                        KeelIconButton(
                            icon = Icons.Rounded.LibraryAdd,
                            contentDescription = "Add starter snippets",
                            onClick = { packsOpen = true },
                        )
                    }
                },
                windowInsets = topInsets ?: TopAppBarDefaults.windowInsets,
            )
        },
        floatingActionButton = {
            if (state.total > 0) {
                // The FAB is hidden while total is 0 because the onboarding empty state shows its
                // own New snippet button; newSnippet starts a new snippet rather than editing one.
                KeelFab(
                    label = "New snippet",
                    icon = Icons.Rounded.Add,
                    onClick = { actions.newSnippet() },
                )
            }
        },
        containerColor = Keel.colors.hull,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
            contentPadding = PaddingValues(bottom = 96.dp),
        ) {
            // The search button toggles this flag, and turning it off also calls setQuery(""), so
            // a hidden field never leaves the list filtered.
            if (searchOpen) {
                // Fixed string keys like "search", "folders" and "empty" share one key space with
                // snippet ids and "h:" headers, and lazy list keys must be unique.
                item("search") {
                    KeelTextField(
                        value = state.query,
                        onValueChange = { actions.setQuery(it) },
                        placeholder = "Search",
                        leadingIcon = Icons.Rounded.Search,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp),
                    )
                }
            }
            if (state.folderNames.isNotEmpty()) {
                item("folders") {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Each chip gets the whole state and actions, so selection logic lives in
                        // FolderChip rather than here.
                        items(state.folderNames) { name -> FolderChip(name, state, actions) }
                    }
                }
            }
            // Each folder contributes a header keyed "h:" plus its name, then one row per snippet
            // keyed by id. A null name yields the key "h:null", so two null-named folders, or a
            // snippet id repeated anywhere, would make keys collide.
            state.folders.forEach { folder ->
                item("h:${folder.name}") {
                    // A null folder name means ungrouped snippets. With no folder names at all it
                    // reads "All snippets", and once at least one folder exists it reads "No
                    // folder".
                    SectionHeader(folder.name ?: if (state.folderNames.isEmpty()) "All snippets" else "No folder")
                }
                // Only the row whose id equals selectedId is drawn as selected, marking the
                // snippet currently open.
                items(folder.snippets, key = { it.id }) { snippet ->
                    SnippetRow(snippet, state.hasLiveSession, actions, highlighted = selectedId == snippet.id)
                }
            }
            // An empty folder list covers two cases, told apart by total below: no snippets exist,
            // or the current query or folder filter matched none.
            if (state.folders.isEmpty()) {
                // A 440dp minimum height centres the empty state on ordinary screens. Below 480dp
                // of screen height the minimum drops to 0dp, so on a 400dp-tall landscape phone
                // the message is not pushed below the fold.
                item("empty") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = if (LocalConfiguration.current.screenHeightDp < 480) 0.dp else 440.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A total of 0 means nothing is saved yet, so onboarding is shown;
                        // otherwise snippets exist and only the filter emptied the list.
                        if (state.total == 0) {
                            EmptyState(
                                icon = Icons.Rounded.Code,
                                title = "Save the commands you repeat",
                                body = "Snippets paste into a session or run on several hosts at once. " +
                                    "Write {{name}} or {{name:default}} to be asked for a value.",
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    PrimaryButton(
                                        text = "New snippet",
                                        onClick = { actions.newSnippet() },
                                        icon = Icons.Rounded.Add,
                                    )
                                    // This button mirrors the top-bar condition: it is offered
                                    // only when packs exist.
                                    if (state.packs.isNotEmpty()) {
                                        SecondaryButton(
                                            text = "Add starter snippets",
                                            onClick = { packsOpen = true },
                                            icon = Icons.Rounded.LibraryAdd,
                                        )
                                    }
                                }
                            }
                        } else {
                            EmptyState(
                                icon = Icons.Rounded.Search,
                                title = "No snippets match",
                                body = "Try another word or folder.",
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A snippet row on the shared [KeelRow]: tap opens the editor, the play button offers run options. */
@Composable
internal fun SnippetRow(
    ui: SnippetRowUi,
    hasSession: Boolean,
    actions: SnippetsActions,
    highlighted: Boolean,
) {
    // This flag is remembered inside the lazy item keyed by snippet id, so an open menu stays with
    // its snippet when rows move.
    var menuOpen by remember { mutableStateOf(false) }
    KeelRow(
        title = ui.label,
        subtitle = ui.preview,
        monoSubtitle = true,
        selected = highlighted,
        leading = { Icon(Icons.Rounded.Code, contentDescription = null, tint = Keel.colors.ink3) },
        trailing = {
            Box {
                // The play button opens a choice of run targets rather than running immediately.
                KeelIconButton(
                    icon = Icons.Rounded.PlayArrow,
                    contentDescription = "Run ${ui.label}",
                    onClick = { menuOpen = true },
                )
                // The menu is wrapped in the same Box as the button so that it anchors to the
                // button.
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                    containerColor = Keel.colors.deck2,
                ) {
                    // Running in the current session needs a live one.
                    DropdownMenuItem(
                        text = { Text("Run in session") },
                        onClick = {
                            menuOpen = false
                            actions.run(ui.id, true)
                        },
                        enabled = hasSession,
                    )
                    // Running on a host needs no live session, so this item is always enabled; the
                    // second argument false selects that mode.
                    DropdownMenuItem(
                        text = { Text("Run on host") },
                        onClick = {
                            menuOpen = false
                            actions.run(ui.id, false)
                        },
                    )
                }
            }
        },
        footer = if (ui.description == null && !ui.hasVars) {
            // A null footer slot is passed only when there is neither a description nor variables,
            // so such rows carry no footer content.
            null
        } else {
            {
                Row(
                    modifier = Modifier.padding(top = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The variables chip comes before the description so it stays visible when the
                    // one-line description is cut off.
                    if (ui.hasVars) {
                        TagChip("asks for values")
                    }
                    // The description is limited to one line to keep row heights even.
                    ui.description?.let {
                        Text(
                            it,
                            color = Keel.colors.ink3,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                        )
                    }
                }
            }
        },
        onClick = { actions.open(ui.id) },
        onClickLabel = "Edit",
    )
}

/** Starter snippet packs: add what's missing, or everything. */
@Composable
fun SnippetPacksSheet(packs: List<PackUi>, onAdd: (List<String>) -> Unit, onDismiss: () -> Unit) {
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at half height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Keel.colors.deck,
    ) {
        // Navigation-bar padding plus 16dp keeps the last pack row clear of the system navigation
        // bar.
        LazyColumn(modifier = Modifier.navigationBarsPadding().padding(bottom = 16.dp)) {
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text("Starter snippets", color = Keel.colors.ink, style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Bundles of common commands. Nothing is added until you choose.",
                        color = Keel.colors.ink3,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // missing is how many of the pack's snippets are not yet saved. With count 12
            // and missing 0 the subtitle reads "12 snippets · added" and there is no button. With
            // missing 3 the row offers "Add 3", which calls onAdd with just that pack's id.
            items(packs, key = { it.id }) { pack ->
                ListRow(
                    title = pack.title,
                    subtitle = "${pack.count} snippets" + if (pack.missing == 0) " · added" else "",
                    trailing = if (pack.missing > 0) {
                        {
                            KeelTextButton(
                                text = "Add ${pack.missing}",
                                onClick = { onAdd(listOf(pack.id)) },
                            )
                        }
                    } else {
                        null
                    },
                )
            }
            // Add all only appears when at least two packs still have missing snippets, since a
            // single one already has its own button. For packs with missing 3, 0 and 5, it reads
            // "Add all (8)" and sends the ids of the first and third.
            if (packs.count { it.missing > 0 } > 1) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                        PrimaryButton(
                            text = "Add all (" + packs.sumOf { it.missing } + ")",
                            onClick = { onAdd(packs.filter { it.missing > 0 }.map { it.id }) },
                            modifier = Modifier,
                        )
                    }
                }
            }
        }
    }
}

/** A host's result dot: running, failed (an error or a non-zero exit) or done. */
private val HostRunResult.status: Color
    @Composable get() = when {
        running -> Keel.colors.signal
        error != null || (exitCode ?: 0) != 0 -> Keel.colors.coral
        else -> Keel.colors.sea
    }

/** The line under a host's name: still running, the error, or the output (with a failed exit status). */
private val HostRunResult.detail: String
    get() = when {
        running -> "Running…"
        error != null -> error
        exitCode != null && exitCode != 0 -> "Exit $exitCode" + if (output.isNotEmpty()) ": $output" else ""
        else -> output.ifEmpty { "Done" }
    }

/** Per-host results of a run. */
@Composable
fun RunResultsSheet(results: List<HostRunResult>, onDismiss: () -> Unit) {
    // Results are shown as given; this sheet does not sort or filter them and has no actions
    // besides dismissing.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Keel.colors.deck,
    ) {
        LazyColumn(modifier = Modifier.navigationBarsPadding().padding(bottom = 16.dp)) {
            item {
                Text(
                    "Run results",
                    color = Keel.colors.ink,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // Rows are keyed by hostId, so the list must hold at most one result per host, or the
            // lazy list's duplicate-key check will fail.
            items(results, key = { it.hostId }) { host ->
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    StatusDot(host.status)
                    // weight(1f) lets the text column take the width left beside the status dot,
                    // and the detail is capped at two lines so long output does not stretch a row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(host.label, color = Keel.colors.ink, style = MaterialTheme.typography.titleMedium)
                        Text(
                            host.detail,
                            color = Keel.colors.ink3,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                        )
                    }
                }
            }
        }
    }
}
