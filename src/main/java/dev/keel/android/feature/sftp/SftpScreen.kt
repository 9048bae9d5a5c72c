/*
 * The file browser screen of one pane: a top bar with the host and its menu, the breadcrumbs, the
 * filter bar, the working and compare banners, the selection bar, the folder tree beside the
 * listing (rows or a grid), the transfers panel, and the sheets and dialogs the listing opens
 * (entry actions, rename, delete, new folder, details, quick look, go to, find, batch rename,
 * folder sync, copy/move/data questions). It holds only what the screen shows; every change goes
 * through [SftpActions]. Hardware keys go through SftpOnKeyHandler.
 */
package dev.keel.android.feature.sftp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FolderOff
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SelectAll
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import dev.keel.android.ui.components.Banner
import dev.keel.android.ui.components.EmptyState
import dev.keel.android.ui.components.KeelDialog
import dev.keel.android.ui.components.KeelIconButton
import dev.keel.android.ui.components.KeelTextField
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.KeyValueLine
import dev.keel.android.ui.components.PrimaryButton
import dev.keel.android.ui.formatBytes
import dev.keel.android.ui.theme.Keel
import dev.keel.core.sftp.Archives
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.background

/**
 * One file browser pane over [state], asking [actions] for every change. [pane] describes the
 * other pane when two are shown, [handleBack] lets the system back step through the folders,
 * [onTilt] hears a sideways swipe request (-1 or +1) to move focus between panes, [interactions]
 * is this pane's drag-and-drop hook, and [keyFocus] asks for the hardware-key focus ([onKeyFocus]
 * hears when the pane takes it, [onTab] passes Tab on).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SftpScreen(
    state: SftpUiState,
    actions: SftpActions,
    pane: OtherPane? = null,
    handleBack: Boolean = true,
    onTilt: (Int) -> Unit = {},
    interactions: DragPane? = null,
    keyFocus: Boolean = true,
    onTab: () -> Boolean = { false },
    onKeyFocus: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val drag = LocalFileDrag.current
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    val typeAhead = remember { TypeAhead() }
    val keyFocusRequester = remember { FocusRequester() }
    val filterFocus = remember { FocusRequester() }

    // What is chosen and where the keyboard cursor is, by path.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val cursor = remember { mutableStateOf<String?>(null) }
    val anchor = remember { mutableStateOf<String?>(null) }
    val showCursor = remember { mutableStateOf(false) }
    // The sheets and dialogs, each open while its state holds something.
    val sheetFor = remember { mutableStateOf<EntryUi?>(null) }
    val renaming = remember { mutableStateOf<EntryUi?>(null) }
    val renamingMany = remember { mutableStateOf<List<EntryUi>?>(null) }
    val deleting = remember { mutableStateOf<EntryUi?>(null) }
    val deletingMany = remember { mutableStateOf<List<EntryUi>?>(null) }
    val looking = remember { mutableStateOf<EntryUi?>(null) }
    val detailsFor = remember { mutableStateOf<EntryUi?>(null) }
    val menu = remember { mutableStateOf(false) }
    val selMenu = remember { mutableStateOf(false) }
    val filter = remember { mutableStateOf<String?>(null) }
    val goingTo = remember { mutableStateOf<String?>(null) }
    val newFolder = remember { mutableStateOf(false) }
    val bundling = remember { mutableStateOf<List<EntryUi>?>(null) }
    val finding = remember { mutableStateOf(false) }
    val comparing = remember { mutableStateOf(false) }
    var syncing by remember { mutableStateOf(false) }
    var movingTo by remember { mutableStateOf<List<EntryUi>?>(null) }
    var compressing by remember { mutableStateOf<List<EntryUi>?>(null) }
    var tapChoice by remember { mutableStateOf<FileGroup?>(null) }
    var chmodding by remember { mutableStateOf<List<EntryUi>?>(null) }

    // Another folder starts with nothing chosen and no filter.
    LaunchedEffect(state.path, state.selectionResets) {
        selected.value = emptySet()
        anchor.value = null
        filter.value = null
    }
    // Another folder starts at its first entry, as the grid does.
    LaunchedEffect(state.path) { scrollListToTop(listState) }
    LaunchedEffect(keyFocus) { if (keyFocus) runCatching { keyFocusRequester.requestFocus() } }

    val typed = filter.value
    val shown = remember(state.entries, typed) {
        if (typed.isNullOrEmpty()) state.entries else state.entries.filter { it.name.contains(typed, ignoreCase = true) }
    }
    // The chosen entries in listing order.
    val chosen = shown.filter { it.path in selected.value }
    val selecting = selected.value.isNotEmpty()

    fun toggle(e: EntryUi) {
        selected.value = if (e.path in selected.value) selected.value - e.path else selected.value + e.path
        anchor.value = e.path
    }

    // A tap on a file does what its group's tap setting says.
    fun openFile(e: EntryUi) {
        when (state.tapFor(e)) {
            TapAction.Menu -> sheetFor.value = e
            TapAction.QuickLook -> looking.value = e
            TapAction.OpenWith -> actions.openWith(e)
            TapAction.Edit -> actions.editInKeel(e)
            TapAction.Download -> actions.download(e)
        }
    }

    fun tap(e: EntryUi) {
        cursor.value = e.path
        when {
            // Read live: the rows keep this function from an earlier composition.
            selected.value.isNotEmpty() -> toggle(e)
            // A link whose target isn't known to be a file is tried as a folder.
            e.kind == EntryKind.Dir || (e.kind == EntryKind.Link && !e.linkToFile) -> actions.openEntry(e)
            e.fileLike -> openFile(e)
            else -> sheetFor.value = e
        }
    }

    BackHandler(enabled = handleBack) {
        when {
            selecting -> selected.value = emptySet()
            filter.value != null -> filter.value = null
            actions.back() -> Unit
            actions.up() -> Unit
            else -> actions.close()
        }
    }

    val keys = SftpOnKeyHandler(
        state, shown, chosen, typeAhead, gridState, listState, actions, pane, selecting, onTab,
        cursor, scope, anchor, selected, goingTo, showCursor, ::openFile, detailsFor, deletingMany,
        deleting, renamingMany, renaming, looking, menu, selMenu, sheetFor, filter, ::toggle,
        filterFocus, newFolder, bundling, finding, comparing,
    )

    Column(
        Modifier
            .fillMaxSize()
            .background(Keel.colors.hull)
            .dragPane(drag, interactions)
            .focusRequester(keyFocusRequester)
            .onFocusChanged { if (it.isFocused) onKeyFocus() }
            .focusable()
            .onKeyEvent(keys)
            .fileListMouse(onZoom = actions::zoom, onTilt = onTilt)
            .dropFromApps(enabled = !state.connecting && state.error == null, onOver = {}, onDrop = actions::uploadFrom),
    ) {
        KeelTopBar(
            title = state.hostLabel,
            subtitle = state.connectionLabel ?: state.path.ifEmpty { null },
            onBack = actions::close,
            backContentDescription = "Close",
            actions = {
                KeelIconButton(Icons.Rounded.ArrowUpward, "Up a folder", onClick = { actions.up() }, enabled = state.path != "/" && state.path.isNotEmpty())
                KeelIconButton(Icons.Rounded.Refresh, "Refresh", onClick = actions::refresh)
                Box {
                    KeelIconButton(Icons.Rounded.MoreVert, "More", onClick = { menu.value = true })
                    BrowserMenu(
                        state, actions, pane, menu,
                        onNewFolder = { newFolder.value = true },
                        onFind = { finding.value = true },
                        onGoTo = { goingTo.value = "" },
                        onFilter = { filter.value = "" },
                        onSync = { syncing = true },
                        onCompare = { if (pane != null) actions.comparePanes(!pane.comparing) else comparing.value = true },
                        onTapChoice = { tapChoice = it },
                    )
                }
            },
        )

        when {
            state.error != null -> EmptyState(
                icon = Icons.Rounded.CloudOff,
                title = "Couldn't open the files",
                body = state.error,
                action = { PrimaryButton("Retry", onClick = actions::retry) },
            )
            state.connecting && state.entries.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> {
                Crumbs(state.crumbs, actions::open)
                filter.value?.let { text ->
                    FilterBar(
                        text, shown.size, state.entries.size, filterFocus,
                        onChange = { filter.value = it },
                        onToList = { runCatching { keyFocusRequester.requestFocus() } },
                        onClose = { filter.value = null },
                    )
                }
                state.working?.let { w ->
                    Banner(
                        text = listOfNotNull(w.text, w.detail).joinToString(" · "),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        trailing = if (w.canStop) ({ TextButton(onClick = actions::stopWorking) { Text("Stop") } }) else null,
                    )
                    w.progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
                }
                state.compare?.let { c ->
                    Banner(
                        text = "Compared with ${c.other}: ${c.summary}" +
                            if (c.onlyThere.isEmpty()) "" else ". Only there: ${c.onlyThere.joinToString(", ")}",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        trailing = { TextButton(onClick = { if (pane?.comparing == true) actions.comparePanes(false) else actions.compare(null) }) { Text("Done") } },
                    )
                }
                if (selecting) {
                    SelectionBar(
                        chosen, shown, pane, actions, selected,
                        onDelete = { deletingMany.value = it },
                        onRename = { if (it.size == 1) renaming.value = it[0] else renamingMany.value = it },
                        onMove = { movingTo = it },
                        onCompress = { compressing = it },
                        onBundle = { bundling.value = it },
                        onChmod = { chmodding = it },
                    )
                }
                Row(Modifier.weight(1f)) {
                    if (state.folderTree) {
                        FolderTree(
                            state, actions::folders, actions::open, actions::openInOtherPane,
                            dropTarget = { path -> Modifier.dropFolder(interactions, path) },
                            modifier = Modifier.width(240.dp),
                            onMoveStar = actions::moveStar,
                            onUnstar = actions::toggleStar,
                            onCopyPath = { actions.copyText(it, "path") },
                            onHide = { actions.setFolderTree(false) },
                            canOpenInOther = pane != null,
                        )
                    }
                    Box(Modifier.weight(1f)) {
                        when {
                            shown.isEmpty() && !state.loading -> EmptyState(
                                icon = Icons.Rounded.FolderOff,
                                title = if (typed.isNullOrEmpty()) "This folder is empty" else "Nothing matches “$typed”",
                            )
                            state.view == FileView.Grid -> FileGrid(
                                shown, state.hostLabel, state.pictures, state.picturesHeldBack, state.picturesAtOnce,
                                selected.value, selecting, state.gridScale, resetKey = state.path,
                                load = actions::thumbnail,
                                onLoadPictures = actions::loadPictures,
                                onClick = ::tap,
                                onLongClick = ::toggle,
                                onMenu = { sheetFor.value = it },
                                onMiddle = actions::middleClick,
                                dragPane = interactions,
                                chosenNow = { chosen },
                                onDragSelect = { selected.value = it },
                                gridState = gridState,
                                cursor = cursor.value.takeIf { showCursor.value },
                                onRightClick = { sheetFor.value = it },
                            )
                            else -> LazyColumn(
                                Modifier.fillMaxSize().dragList(interactions) { listState.scrollBy(it) },
                                state = listState,
                            ) {
                                val dropOn = { e: EntryUi -> drag?.over?.first == interactions && drag?.over?.second == e.path }
                                val cursorOn = { e: EntryUi -> showCursor.value && cursor.value == e.path }
                                val rows = FileRowContent(
                                    shown, cursorOn, { sheetFor.value = it }, drag, interactions, { chosen },
                                    actions, state.view == FileView.Details, dropOn, selecting, ::tap, ::toggle,
                                    selected, sheetFor,
                                )
                                val lines = FileListItemContent(
                                    shown, dropOn, selecting, ::tap, ::toggle, actions, cursorOn,
                                    { sheetFor.value = it }, drag, interactions, { chosen }, selected, sheetFor,
                                )
                                items(shown.size, key = { shown[it].path }) { i ->
                                    if (state.view == FileView.List) lines(this, i) else rows(this, i)
                                }
                            }
                        }
                        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
                    }
                }
                if (state.transfers.isNotEmpty()) Transfers(state.transfers, actions)
            }
        }
    }

    // ─── Sheets and dialogs ───────────────────────────────────────────

    sheetFor.value?.let { e ->
        ModalBottomSheet(onDismissRequest = { sheetFor.value = null }) {
            EntrySheet(
                e, state, actions, pane,
                close = { sheetFor.value = null },
                onRename = { renaming.value = e },
                onDelete = { deleting.value = e },
                onDetails = { detailsFor.value = e },
                onLook = { looking.value = e },
                onCompress = { compressing = listOf(e) },
                onMove = { movingTo = listOf(e) },
                onChmod = { chmodding = listOf(e) },
            )
        }
    }
    renaming.value?.let { e ->
        NameDialog("Rename", e.name, "Rename", onDismiss = { renaming.value = null }) { actions.rename(e, it) }
    }
    renamingMany.value?.let { items ->
        BatchRenameDialog(
            items, state.path, state.entries.map { it.name },
            onRename = { actions.renameMany(it); selected.value = emptySet() },
            onDismiss = { renamingMany.value = null },
            presets = remember { actions.renamePresets() },
            onPresets = actions::saveRenamePresets,
        )
    }
    if (newFolder.value) {
        NameDialog("New folder", "", "Create", onDismiss = { newFolder.value = false }) { actions.mkdir(it) }
    }
    bundling.value?.let { items ->
        NameDialog("New folder with ${items.size} items", "", "Create", onDismiss = { bundling.value = null }) {
            actions.newFolderWith(items, it)
            selected.value = emptySet()
        }
    }
    deleting.value?.let { e ->
        KeelDialog(
            "Delete ${e.name}?",
            onDismiss = { deleting.value = null },
            confirmLabel = "Delete",
            destructive = true,
            onConfirm = { actions.delete(e); deleting.value = null },
        ) {
            Text(if (e.kind == EntryKind.Dir) "The folder and everything in it will be deleted. Servers have no trash: this can't be undone." else "Servers have no trash: this can't be undone.")
        }
    }
    deletingMany.value?.let { items ->
        KeelDialog(
            "Delete ${items.size} items?",
            onDismiss = { deletingMany.value = null },
            confirmLabel = "Delete",
            destructive = true,
            onConfirm = { actions.deleteAll(items); deletingMany.value = null; selected.value = emptySet() },
        ) {
            Text("Folders are deleted with everything in them. Servers have no trash: this can't be undone.")
        }
    }
    chmodding?.let { items ->
        val first = items[0]
        PermissionsDialog(items, onDismiss = { chmodding = null }) { mode ->
            if (items.size == 1) actions.chmod(first, modeFor(first, mode)) else actions.chmodAll(items, mode)
            selected.value = emptySet()
        }
    }
    movingTo?.let { items ->
        MoveToDialog(items, state.path, actions, onDismiss = { movingTo = null }, onDone = { selected.value = emptySet() })
    }
    compressing?.let { items ->
        KeelDialog("Compress ${if (items.size == 1) items[0].name else "${items.size} items"}", onDismiss = { compressing = null }, confirmLabel = "Close", onConfirm = { compressing = null }) {
            Archives.Format.entries.forEach { f ->
                ChoiceRow(".${f.ext}", null, selected = false, onClick = {
                    actions.compress(items, f)
                    compressing = null
                    selected.value = emptySet()
                })
            }
        }
    }
    detailsFor.value?.let { e ->
        KeelDialog(
            e.name,
            onDismiss = { detailsFor.value = null },
            confirmLabel = "Close",
            onConfirm = { detailsFor.value = null },
            dismissLabel = null,
            extraAction = { TextButton(onClick = { actions.copyText(e.path, "path") }) { Text("Copy path") } },
        ) {
            entryDetails(e).forEach { (k, v) -> KeyValueLine(k, v) }
        }
    }
    looking.value?.let { e ->
        QuickLookDialog(e, actions::preview, onOpen = if (e.fileLike) ({ actions.openWith(e) }) else null, onDismiss = { looking.value = null })
    }
    goingTo.value?.let { start ->
        GoToDialog(
            start, state.path, state.hostLabel, actions::folders,
            onGo = { path, onError -> actions.goTo(path, onError) { goingTo.value = null } },
            onDismiss = { goingTo.value = null },
        )
    }
    if (finding.value) {
        FindFilesDialog(state.path, state.showHidden, actions::search, onOpen = actions::open, onDismiss = { finding.value = false })
    }
    if (comparing.value) {
        NameDialog("Compare with folder", state.path, "Compare", onDismiss = { comparing.value = false }) { actions.compare(it) }
    }
    if (syncing) {
        FolderSyncDialog(
            state.path, state.hostLabel, pane?.label,
            plan = actions::syncPlan,
            onRun = actions::syncRun,
            onDismiss = { syncing = false },
            route = actions::syncRoute,
        )
    }
    tapChoice?.let { g ->
        TapChoiceDialog(g, state.taps[g] ?: TapAction.Menu, state.onPhone, onChoose = { actions.setTap(g, it) }, onDismiss = { tapChoice = null })
    }
    state.dataAsk?.let { ask ->
        KeelDialog("Use mobile data?", onDismiss = { actions.answerData(false) }, confirmLabel = "Go on", onConfirm = { actions.answerData(true) }, dismissLabel = "Wait") {
            Text("This paste moves ${ask.cost} over a connection that counts data.")
        }
    }
    state.copyAsk?.let { ask ->
        KeelDialog(
            if (ask.clashes.size == 1) "${ask.clashes[0]} is already there" else "${ask.clashes.size} names are already there",
            onDismiss = { actions.answerCopy(CopyChoice.CANCEL) },
            confirmLabel = "Keep both",
            onConfirm = { actions.answerCopy(CopyChoice.KEEP_BOTH) },
            dismissLabel = "Cancel",
            extraAction = {
                Row {
                    TextButton(onClick = { actions.answerCopy(CopyChoice.SKIP) }) { Text("Skip") }
                    TextButton(onClick = { actions.answerCopy(CopyChoice.REPLACE) }) { Text("Replace") }
                }
            },
        ) {
            Text(ask.clashes.joinToString(", "))
        }
    }
    state.moveAsk?.let { ask ->
        KeelDialog(
            if (ask.clashes.size == 1) "${ask.clashes[0]} is already there" else "${ask.clashes.size} names are already there",
            onDismiss = { actions.answerMove(MoveChoice.CANCEL) },
            confirmLabel = "Keep both",
            onConfirm = { actions.answerMove(MoveChoice.KEEP_BOTH) },
            dismissLabel = "Cancel",
            extraAction = { TextButton(onClick = { actions.answerMove(MoveChoice.REPLACE) }) { Text("Replace") } },
        ) {
            Text(ask.clashes.joinToString(", "))
        }
    }
}

/** The path as a row of folder buttons, from the root; the last is the folder shown. */
@Composable
private fun Crumbs(crumbs: List<Pair<String, String>>, onOpen: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        crumbs.forEachIndexed { i, (name, path) ->
            if (i > 1) Text("/", color = Keel.colors.ink3)
            TextButton(onClick = { onOpen(path) }) {
                Text(name, color = if (i == crumbs.lastIndex) Keel.colors.ink else Keel.colors.ink2, maxLines = 1)
            }
        }
    }
}

/** The overflow menu of the top bar: make, find, view and folder settings. */
@Composable
private fun BrowserMenu(
    state: SftpUiState,
    actions: SftpActions,
    pane: OtherPane?,
    open: MutableState<Boolean>,
    onNewFolder: () -> Unit,
    onFind: () -> Unit,
    onGoTo: () -> Unit,
    onFilter: () -> Unit,
    onSync: () -> Unit,
    onCompare: () -> Unit,
    onTapChoice: (FileGroup) -> Unit,
) {
    fun item(text: String, run: () -> Unit): @Composable () -> Unit = {
        DropdownMenuItem(text = { Text(text) }, onClick = { open.value = false; run() })
    }
    DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
        item("New folder", onNewFolder)()
        item("Upload a file", actions::upload)()
        item("Upload a folder") { actions.uploadFolder(state.path) }()
        if (state.clip != null) item("Paste ${state.clip.what}") { actions.paste(null) }()
        state.undoLabel?.let { item(it, actions::undo)() }
        HorizontalDivider()
        item("Find files", onFind)()
        item("Go to folder", onGoTo)()
        item("Filter this folder", onFilter)()
        item(if (state.isStarred) "Unstar this folder" else "Star this folder") { actions.toggleStar(state.path) }()
        item(if (pane?.comparing == true) "Stop comparing" else "Compare folders", onCompare)()
        item("Sync folders", onSync)()
        HorizontalDivider()
        item(if (state.showHidden) "Hide hidden files" else "Show hidden files", actions::toggleHidden)()
        item(if (state.folderTree) "Hide the folder tree" else "Show the folder tree") { actions.setFolderTree(!state.folderTree) }()
        FileView.entries.filter { it != state.view }.forEach { v -> item("View: ${v.label}") { actions.setView(v) }() }
        SortKey.entries.forEach { k ->
            item("Sort by ${k.label}" + if (state.sort.key == k) if (state.sort.descending) " ↓" else " ↑" else "") {
                actions.setSort(if (state.sort.key == k) state.sort.copy(descending = !state.sort.descending) else state.sort.withKey(k))
            }()
        }
        item(if (state.sort.foldersFirst) "Mix folders with files" else "Folders first") {
            actions.setSort(state.sort.copy(foldersFirst = !state.sort.foldersFirst))
        }()
        FileGroup.entries.forEach { g -> item("When you tap ${g.one}…") { onTapChoice(g) }() }
        HorizontalDivider()
        if (state.canTerminal) item("Terminal here") { actions.terminalHere(state.path) }()
        if (pane != null) item("Open in the other pane") { actions.openInOtherPane(state.path) }()
        item("Open in a new window") { actions.openInNewWindow(state.path) }()
        if (state.canServe) {
            val url = state.served[state.path]
            if (url == null) item("Serve this folder") { actions.serve(state.path) }()
            else item("Stop serving this folder") { actions.stopServing(state.path) }()
        }
    }
}

/** The bar over the listing while entries are chosen: what can be done with all of them. */
@Composable
private fun SelectionBar(
    chosen: List<EntryUi>,
    shown: List<EntryUi>,
    pane: OtherPane?,
    actions: SftpActions,
    selected: MutableState<Set<String>>,
    onDelete: (List<EntryUi>) -> Unit,
    onRename: (List<EntryUi>) -> Unit,
    onMove: (List<EntryUi>) -> Unit,
    onCompress: (List<EntryUi>) -> Unit,
    onBundle: (List<EntryUi>) -> Unit,
    onChmod: (List<EntryUi>) -> Unit,
) {
    var more by remember { mutableStateOf(false) }
    fun done() { selected.value = emptySet() }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KeelIconButton(Icons.Rounded.Close, "Clear the selection", onClick = ::done)
        Text("${chosen.size} chosen", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        KeelIconButton(Icons.Rounded.SelectAll, "Choose all", onClick = { selected.value = shown.mapTo(HashSet()) { it.path } })
        KeelIconButton(Icons.Rounded.ContentCopy, "Copy", onClick = { actions.copy(chosen); done() })
        KeelIconButton(Icons.Rounded.ContentCut, "Cut", onClick = { actions.cut(chosen); done() })
        KeelIconButton(Icons.Rounded.Delete, "Delete", onClick = { onDelete(chosen) })
        Box {
            KeelIconButton(Icons.Rounded.MoreVert, "More", onClick = { more = true })
            DropdownMenu(expanded = more, onDismissRequest = { more = false }) {
                fun item(text: String, run: () -> Unit) =
                    @Composable { DropdownMenuItem(text = { Text(text) }, onClick = { more = false; run() }) }
                item("Download") { actions.downloadAll(chosen); done() }()
                item("Share") { actions.share(chosen) }()
                item("Rename") { onRename(chosen) }()
                item("Move to…") { onMove(chosen) }()
                item("Duplicate") { actions.duplicate(chosen); done() }()
                item("Compress") { onCompress(chosen) }()
                item("New folder with these") { onBundle(chosen) }()
                item("Permissions…") { onChmod(chosen) }()
                if (pane != null) item("Send to the other pane") { actions.toOtherPane(chosen); done() }()
            }
        }
    }
}

/** The actions for one entry, as a sheet. */
@Composable
private fun EntrySheet(
    e: EntryUi,
    state: SftpUiState,
    actions: SftpActions,
    pane: OtherPane?,
    close: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onDetails: () -> Unit,
    onLook: () -> Unit,
    onCompress: () -> Unit,
    onMove: () -> Unit,
    onChmod: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
        Text(e.name, Modifier.padding(horizontal = 24.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
        fun item(text: String, run: () -> Unit) =
            @Composable { DropdownMenuItem(text = { Text(text) }, onClick = { close(); run() }, modifier = Modifier.padding(horizontal = 8.dp)) }
        if (e.folderLike) {
            item("Open") { actions.openEntry(e) }()
            if (pane != null) item("Open in the other pane") { actions.openInOtherPane(e.path) }()
            item(if (e.path in state.starred) "Unstar" else "Star") { actions.toggleStar(e.path) }()
            item("Compare with this folder") { actions.compare(e.path) }()
            if (state.canTerminal) item("Terminal here") { actions.terminalHere(e.path) }()
        }
        if (e.fileLike) {
            item("Quick look", onLook)()
            item("Open with…") { actions.openWith(e) }()
            item("Edit in Keel") { actions.editInKeel(e) }()
            item("Download") { actions.download(e) }()
            item("Share") { actions.share(listOf(e)) }()
            if (Archives.kind(e.name) != null) {
                item("Extract here") { actions.extract(e, Archives.ExtractMode.HERE) }()
                item("Extract into a folder") { actions.extract(e, Archives.ExtractMode.FOLDER) }()
            }
        }
        item("Copy") { actions.copy(listOf(e)) }()
        item("Cut") { actions.cut(listOf(e)) }()
        item("Rename", onRename)()
        item("Move to…", onMove)()
        item("Duplicate") { actions.duplicate(listOf(e)) }()
        item("Compress", onCompress)()
        item("Copy path") { actions.copyText(e.path, "path") }()
        item("Details", onDetails)()
        item("Permissions…", onChmod)()
        item("Delete", onDelete)()
    }
}

/** Asks for one name (or path), starting from [start]; [onOk] gets it trimmed. */
@Composable
private fun NameDialog(title: String, start: String, confirm: String, onDismiss: () -> Unit, onOk: (String) -> Unit) {
    var text by remember { mutableStateOf(start) }
    KeelDialog(
        title,
        onDismiss = onDismiss,
        confirmLabel = confirm,
        confirmEnabled = text.isNotBlank() && text.trim() != start,
        onConfirm = { onOk(text.trim()); onDismiss() },
    ) {
        KeelTextField(text, { text = it }, label = "Name", monospace = true, onImeAction = { if (text.isNotBlank() && text.trim() != start) { onOk(text.trim()); onDismiss() } })
    }
}

/**
 * Asks for the permission bits of [items] in octal (644, 755…), starting from the first one's
 * when it is known; [onOk] gets the bits.
 */
@Composable
private fun PermissionsDialog(items: List<EntryUi>, onDismiss: () -> Unit, onOk: (Int) -> Unit) {
    val first = items[0]
    var text by remember { mutableStateOf(if (first.modeKnown) octalMode(first.mode and 0x1FF) else "") }
    val mode = text.trim().takeIf { it.length in 3..4 && it.all { c -> c in '0'..'7' } }?.toInt(8)
    KeelDialog(
        "Permissions of ${if (items.size == 1) first.name else "${items.size} items"}",
        onDismiss = onDismiss,
        confirmLabel = "Change",
        confirmEnabled = mode != null,
        onConfirm = { mode?.let(onOk); onDismiss() },
    ) {
        KeelTextField(
            text, { text = it }, label = "Octal, like 644 or 755", monospace = true,
            supporting = mode?.let { permissionString(it) },
            error = if (text.isNotEmpty() && mode == null) "Three or four digits from 0 to 7" else null,
        )
    }
}

/** Asks for the folder to move [items] into; the check's error shows under the field. */
@Composable
private fun MoveToDialog(items: List<EntryUi>, here: String, actions: SftpActions, onDismiss: () -> Unit, onDone: () -> Unit) {
    var text by remember { mutableStateOf(here.trimEnd('/') + "/") }
    var error by remember { mutableStateOf<String?>(null) }
    KeelDialog(
        "Move ${if (items.size == 1) items[0].name else "${items.size} items"} to",
        onDismiss = onDismiss,
        confirmLabel = "Move",
        confirmEnabled = text.isNotBlank(),
        onConfirm = { actions.moveTo(items, text, { error = it }) { onDone(); onDismiss() } },
    ) {
        KeelTextField(text, { text = it; error = null }, label = "Folder", monospace = true, error = error)
    }
}

/** The transfers of this pane: each one's progress, with stop, and a way to clear finished ones. */
@Composable
private fun Transfers(transfers: List<TransferUi>, actions: SftpActions) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Transfers", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = actions::clearTransfers) { Text("Clear finished") }
        }
        transfers.forEach { t ->
            val running = !t.done && t.failed == null && !t.cancelled
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text((if (t.upload) "↑ " else "↓ ") + t.name, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        when {
                            t.done -> "Done · ${formatBytes(t.bytes)}"
                            t.cancelled -> "Stopped"
                            t.failed != null -> t.failed
                            else -> formatBytes(t.bytes) + (if (t.total > 0) " of ${formatBytes(t.total)}" else "") +
                                if (t.rate > 0) " · ${formatBytes(t.rate)}/s" else ""
                        },
                        color = if (t.failed != null) Keel.colors.coral else Keel.colors.ink2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (running && t.total > 0) LinearProgressIndicator(progress = { (t.bytes.toFloat() / t.total).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                }
                if (running) KeelIconButton(Icons.Rounded.Close, "Stop ${t.name}", onClick = { actions.cancelTransfer(t.id) })
            }
        }
    }
}
