/*
 * The pushed routes of the navigation graph, each in its own section below.
 * Mounts the host and group editors through EditorOf, which publishes an EditedRecord for the
 * record being edited through LocalEditedRecord. Each route receives the current generation and a
 * callback that marks the editor busy. Calling the reload callback on EditedRecord increments the
 * generation, which rebuilds the editor content.
 */
package dev.keel.android.ui.nav

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.Scaffold
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.keel.android.di.AppContainer
import dev.keel.android.feature.editor.EditorScreen
import dev.keel.android.feature.forwards.ForwardWizardScreen
import dev.keel.android.feature.forwards.ForwardWizardViewModel
import dev.keel.android.feature.hosts.GroupEditorScreen
import dev.keel.android.feature.hosts.GroupEditorViewModel
import dev.keel.android.feature.hosts.HostEditorScreen
import dev.keel.android.feature.hosts.HostEditorViewModel
import dev.keel.android.feature.keychain.IdentityEditorScreen
import dev.keel.android.feature.keychain.KeyDetailActions
import dev.keel.android.feature.keychain.KeyDetailScreen
import dev.keel.android.feature.keychain.KeychainViewModel
import dev.keel.android.feature.settings.AboutScreen
import dev.keel.android.feature.settings.ImportExportRoute
import dev.keel.android.feature.settings.ImportExportViewModel
import dev.keel.android.feature.settings.KnownHostsScreen
import dev.keel.android.feature.settings.LogViewerRoute
import dev.keel.android.feature.settings.LogsScreen
import dev.keel.android.feature.settings.SecurityScreen
import dev.keel.android.feature.settings.SecurityViewModel
import dev.keel.android.feature.settings.SharedVaultsRoute
import dev.keel.android.feature.settings.SharedVaultsViewModel
import dev.keel.android.feature.settings.SyncRoute
import dev.keel.android.feature.settings.SyncViewModel
import dev.keel.android.feature.settings.TerminalPrefsScreen
import dev.keel.android.feature.sftp.DragPane
import dev.keel.android.feature.sftp.EntryUi
import dev.keel.android.feature.sftp.FileDragLayer
import dev.keel.android.feature.sftp.FileDragState
import dev.keel.android.feature.sftp.LocalFileDrag
import dev.keel.android.feature.sftp.OtherPane
import dev.keel.android.feature.sftp.SftpActions
import dev.keel.android.feature.sftp.SftpScreen
import dev.keel.android.feature.sftp.SftpUiState
import dev.keel.android.feature.sftp.SftpViewModel
import dev.keel.android.feature.snippets.SnippetEditorScreen
import dev.keel.android.feature.snippets.SnippetEditorViewModel
import dev.keel.android.files.DeviceFiles
import dev.keel.android.files.PickedFolders
import dev.keel.android.ui.LocalAppContainer
import dev.keel.android.ui.components.EditedRecord
import dev.keel.android.ui.components.KeelRow
import dev.keel.android.ui.components.KeelTopBar
import dev.keel.android.ui.components.LocalEditedRecord
import dev.keel.android.ui.keelViewModel
import dev.keel.android.ui.theme.Keel
import dev.keel.core.importers.KnownHostsExporter
import dev.keel.core.model.Host
import dev.keel.core.model.KnownHost
import dev.keel.core.model.Protocol
import dev.keel.core.model.TerminalSettings
import dev.keel.core.model.resolveHostSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Wraps an editor so it can be reloaded by bumping a generation counter; the busy flag
// resets itself after three seconds and is cleared on every reload.
@Composable
private fun EditorOf(noun: String, id: String?, content: @Composable (Int, () -> Unit) -> Unit) {
    val c = LocalAppContainer.current
    var gen by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on gen, so each reload creates a new flag that starts false.
    val busy = remember(gen) { mutableStateOf(false) }
    // Setting the flag to true again while it is already true does not restart the three-second
    // timer.
    LaunchedEffect(busy.value) { if (busy.value) { delay(3000); busy.value = false } }
    val updatedAt = rememberSaveable(gen) {
        // The timestamp is read from the vault snapshot once per generation. A null id or an id
        // with no matching entity yields -1, which becomes null.
        id?.let { i -> c.vault.snapshot.value.entities.firstOrNull { it.id == i }?.updatedAt ?: -1L } ?: -1L
    }.let { if (it >= 0) it else null }
    CompositionLocalProvider(
        LocalEditedRecord provides EditedRecord(noun, id, updatedAt, busy.value) { gen++ },
    ) {
        // key(gen) drops all state remembered inside the content, so each reload starts the editor
        // fresh.
        key(gen) { content(gen) { busy.value = true } }
    }
}

@Composable
fun HostEditorRoute(hostId: String?, groupId: String?, duplicateOf: String?, onDone: () -> Unit) = EditorOf("host", hostId) { gen, busy ->
    val key = "host:$hostId:$groupId:$duplicateOf:$gen"
    // Including gen in the key gives each reload its own view model, built with the same
    // arguments.
    val vm: HostEditorViewModel = keelViewModel(key) { c -> HostEditorViewModel(c, hostId, groupId, duplicateOf)
    }
    HostEditorScreen(
        state = vm.state.collectAsStateWithLifecycle().value,
        actions = HostEditorActionsImpl(vm, busy, onDone),
    )
}

@Composable
fun GroupEditorRoute(groupId: String?, parentId: String?, onDone: () -> Unit) = EditorOf("group", groupId) { gen, busy ->
    groupEditorContent(groupId, parentId, onDone, gen, busy)
}

/*
 * Compose route bodies that connect view models built from the app container to their screens. The
 * key detail route reads the vault snapshot, derives a usage count and sends every edit through
 * one shared KeychainViewModel. The group editor keys its view model on a version number, so
 * calling bumpVersion before save or delete makes the next composition use a fresh editor
 * instance.
 */

/**
 * Group editor body for one editor generation. The view model is keyed on
 * [version], and save / delete call [bumpVersion] before running.
 */
@Composable
private fun groupEditorContent(
    kind: String?,
    id: String?,
    onDone: () -> Unit,
    version: Int,
    bumpVersion: () -> Unit,
) {
    val container = LocalAppContainer.current
    // Each version gives a distinct store key, for example "group:host:7:0" then "group:host:7:1",
    // so viewModel returns a new GroupEditorViewModel instead of the earlier one.
    val editor: GroupEditorViewModel = viewModel(
        key = "group:$kind:$id:$version",
        factory = viewModelFactory { initializer { GroupEditorViewModel(container, kind, id) } },
    )
    val state by editor.state.collectAsStateWithLifecycle()
    // Remembered per editor, so the method reference stays stable across recompositions and only
    // changes when a new editor is created.
    val actions = remember(editor) { editor::update }

    GroupEditorScreen(
        state = state,
        onChange = actions,
        onClose = onDone,
        onSave = { bumpVersion(); editor.save { onDone() } },
        onDelete = { bumpVersion(); editor.delete(onDone) },
    )
}

/**
 * Looks up the key for [keyId] and renders [KeyDetailScreen] with the
 * destination's back-navigation handler and a [KeychainViewModel] for
 * mutations. When the id resolves to nothing we surface a top-bar + empty body.
 */
@Composable
fun KeyDetailRoute(keyId: String, onDone: () -> Unit) {
    val container = LocalAppContainer.current
    // The fixed key means every call with this key in the same store owner shares one
    // KeychainViewModel.
    val vm: KeychainViewModel = viewModel(
        key = "keychain",
        factory = viewModelFactory { initializer { KeychainViewModel(container) } },
    )
    val snap by container.vault.snapshot.collectAsStateWithLifecycle()
    // If several keys share an id, the first one in the snapshot wins.
    val key = snap.keys.firstOrNull { it.id == keyId }
    // This branch also renders when a later snapshot no longer contains the key.
    if (key == null) {
        // No key with this id: show a top bar with a way back.
        Scaffold(
            topBar = { KeelTopBar("Key not found", onBack = onDone) },
            containerColor = Keel.colors.hull,
        ) { /* empty body */ }
        return
    }
    // A key's usage is its hosts + groups + identities that reference it.
    val usage = snap.hosts.count { it.ssh?.keyId == key.id } +
        snap.groups.count { it.ssh?.keyId == key.id } +
        snap.identities.count { it.keyId == key.id }
    KeyDetailScreen(
        key = key,
        usageCount = usage,
        allHosts = snap.hosts.sortedBy { it.label.lowercase() },
        actions = object : KeyDetailActions {
            override fun close() = onDone()
            override fun rename(label: String) = vm.rename(key.id, label)
            override fun exportTo(hosts: List<Host>) = vm.exportToHosts(key.id, hosts)
            override fun setCertificate(text: String) = vm.attachCertificate(key.id, text)
            // onDone runs as delete's completion callback.
            override fun delete() = vm.delete(key.id, onDone)
        },
    )
}

/**
 * Renders the identity editor for [identityId] inside [EditorOf].
 */
@Composable
fun IdentityEditorRoute(identityId: String?, onDone: () -> Unit) {
    EditorOf("identity", identityId) { version, bumpVersion ->
        identityEditorRouteContent(identityId, onDone, version, bumpVersion)
    }
}

/*
 * Connects navigation destinations to editor screens: each public route hands a name and an
 * optional id to EditorOf, whose content lambda receives a version number and a busy-scope
 * starter. The private content functions build or fetch a view model, derive the edited item and
 * screen state, and pass remembered callbacks to the screen. Save and delete always start the busy
 * scope before calling the view model, and pass onDone as the completion.
 */

@Composable
private fun identityEditorRouteContent(
    identityId: String?,
    onDone: () -> Unit,
    keysReloadVersion: Int,
    beginReloadBusyScope: () -> Unit,
) {
    val container = LocalAppContainer.current
    // The key is the fixed "keychain", so every identity editor entry under the same store owner
    // reuses one view model, whatever identityId it opens.
    val viewModel: KeychainViewModel = viewModel(
        key = "keychain",
        factory = viewModelFactory {
            initializer { KeychainViewModel(container) }
        },
    )
    // Looked up again when identityId or keysReloadVersion changes; a null identityId gives a null
    // identity, which the screen gets for a new entry.
    val editingIdentity = remember(
        identityId,
        keysReloadVersion,
    ) { identityId?.let(viewModel::identity) }
    // Unlike the identity, the key list is not remembered and is fetched again on every
    // recomposition.
    val keys = viewModel.keys()
    // Remembering keeps the lambda the same object until one of its captured inputs changes.
    val onSaveIdentity = remember(
        beginReloadBusyScope,
        viewModel,
        editingIdentity,
        onDone,
    ) {
        { label: String, username: String, password: String?, keyAlias: String? ->
            beginReloadBusyScope()
            viewModel.saveIdentity(
                original = editingIdentity,
                label = label,
                username = username,
                password = password.orEmpty(),
                keyId = keyAlias,
                onDone = onDone,
            )
        }
    }
    val onDeleteIdentity = remember(beginReloadBusyScope, viewModel, editingIdentity, onDone) {
        {
            // With no existing identity there is nothing to delete, so the busy scope is not
            // started either.
            if (editingIdentity != null) {
                beginReloadBusyScope()
                viewModel.delete(editingIdentity.id, onDone)
            }
        }
    }
    IdentityEditorScreen(
        identity = editingIdentity,
        keys = keys,
        onSave = onSaveIdentity,
        onClose = onDone,
        onDelete = onDeleteIdentity,
    )
}

/**
 * Content receives the version and busy starter that EditorOf supplies.
 */
@Composable
fun SnippetEditorRoute(snippetId: String?, onDone: () -> Unit) = EditorOf(
    "snippet",
    snippetId,
) { version, beginBusy -> snippetEditorRouteContent(snippetId, onDone, version, beginBusy) }

@Composable
private fun snippetEditorRouteContent(
    snippetId: String?,
    onDone: () -> Unit,
    snippetRouteVersion: Int,
    beginScreenBusyScope: () -> Unit,
) {
    // The version is part of the key so each editor session gets its own view model.
    val editorRouteKey = "snippet:$snippetId:$snippetRouteVersion"
    val container = LocalAppContainer.current
    // For a new snippet at version 0 the key is "snippet:null:0"; a different id or version makes
    // a new instance whose factory captures that snippetId.
    val viewModel: SnippetEditorViewModel = viewModel(
        key = editorRouteKey,
        factory = viewModelFactory {
            initializer {
                SnippetEditorViewModel(
                    c = container,
                    id = snippetId,
                )
            }
        },
    )
    // Collection follows the lifecycle, so it pauses while the screen is not at least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val onEdit = remember(viewModel) { viewModel::update }
    val onSave = remember(beginScreenBusyScope, viewModel, onDone) {
        {
            beginScreenBusyScope()
            viewModel.save(onDone)
        }
    }
    val onDelete = remember(beginScreenBusyScope, viewModel, onDone) {
        {
            beginScreenBusyScope()
            viewModel.delete(onDone)
        }
    }
    SnippetEditorScreen(
        state = state,
        onChange = onEdit,
        onSave = onSave,
        onClose = onDone,
        onDelete = onDelete,
    )
}

/**
 * Unlike the other routes, the name passed to EditorOf ("rule") differs from the route's own name.
 */
@Composable
fun ForwardWizardRoute(forwardId: String?, onDone: () -> Unit) = EditorOf(
    "rule",
    forwardId,
) { version, beginBusy -> forwardWizardRouteContent(forwardId, onDone, version, beginBusy) }

/*
 * Builds the route bodies for the forward wizard and the SFTP browser. Each gets a keyed view
 * model from the ambient app container, then passes its state, stable callbacks or a drag state
 * down to the screen content.
 */

// Content of one forward wizard step; the view model is keyed by draft id and step.
@Composable
fun forwardWizardRouteContent(
    draftId: String?,
    onDone: () -> Unit,
    index: Int,
    busy: () -> Unit
) {
    // A null draft id is formatted as "null". For example, draftId "a1" at index 2 gives
    // "fwd:a1:2", while every null draft at that step shares "fwd:null:2".
    val key = "fwd:$draftId:$index"
    val container = LocalAppContainer.current
    val model = viewModel<ForwardWizardViewModel>(key = key) {
        ForwardWizardViewModel(
            container,
            draftId
        )
    }
    val state by model.state.collectAsStateWithLifecycle()
    // Remembering the method references keeps each callback's identity stable across
    // recompositions for as long as the model stays the same.
    val onFieldChange = remember(model) { model::update }
    val onNext = remember(model) { model::next }
    val onPrevious = remember(model) { model::back }
    // busy runs before the save starts. The lambda is rebuilt whenever busy, model or onDone
    // changes.
    val onSave = remember(busy, model, onDone) {
        {
            busy()
            model.save(onDone)
        }
    }
    val onDelete = remember(busy, model, onDone) {
        {
            busy()
            model.delete(onDone)
        }
    }
    ForwardWizardScreen(
        state,
        onFieldChange,
        onNext,
        onPrevious,
        onSave,
        onDone,
        onDelete
    )
}

@Composable
fun SftpRoute(
    hostId: String,
    onDone: () -> Unit,
    path: String? = null,
    sessionId: String? = null,
    onTerminal: (String) -> Unit = {}
) {
    val container = LocalAppContainer.current
    // The key uses only the host, so path and sessionId are read only when the model is first
    // created. A later call for the same host reuses that model.
    val key = "sftp:$hostId"
    val model = viewModel<SftpViewModel>(key = key) {
        SftpViewModel(container, hostId, path, sessionId)
    }
    // One drag state lives for this composition. It is both provided to descendants and passed
    // explicitly.
    val dragState = remember { FileDragState() }
    CompositionLocalProvider(
        LocalFileDrag provides dragState
    ) {
        SftpRouteContent(
            model = model,
            onBack = onDone,
            onEdit = onTerminal,
            startHostId = hostId,
            container = container,
            dragState = dragState,
        )
    }
}

/*
 * Lays out the SFTP route as one pane, or as two panes with separate SftpViewModel instances once
 * at least 840 dp wide. The second pane's host, start path and key counter live in saveable state,
 * and changing the key builds a new view model for that pane. Whenever either pane's address, its
 * entries or the selection mode change, each view model is told what the other pane shows, so
 * copies and opens can cross panes. One rightFocused flag decides which pane is focused and
 * active; touches, swipes and cross-pane actions set it. The drag layer is drawn over everything.
 */

// Content of the SFTP route: a single pane on narrow screens, otherwise two panes side by side,
// the second one starting with a host chooser.
@Composable
private fun SftpRouteContent(
    model: SftpViewModel,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
    startHostId: String?,
    container: AppContainer,
    dragState: FileDragState,
) {
    Box(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Narrow widths show only the left pane with no cross-pane wiring, and the early
            // return means none of the second-pane state below is composed there.
            if (maxWidth < 840.dp) {
                SftpPane(model, onBack, onEdit)
                return@BoxWithConstraints
            }
            // Null means no host is picked yet, so the right box shows the host chooser instead of
            // a pane.
            var secondHostId by rememberSaveable { mutableStateOf<String?>(null) }
            // Start path for the next second-pane view model; it only takes effect when the key
            // changes and a new model is built.
            var secondPath by rememberSaveable { mutableStateOf<String?>(null) }
            // Bumped by every pick, so picking the same host again resolves a fresh view model.
            var paneKey by rememberSaveable { mutableStateOf(0) }
            // Shared selection mode of both panes; held with plain remember, so unlike host and
            // path it is not restored after recreation.
            var selecting by remember { mutableStateOf(false) }
            // False means the left pane holds focus and is active; both panes derive focused and
            // active from this one flag.
            var rightFocused by remember { mutableStateOf(false) }
            // The key joins host id and paneKey, e.g. host "a" after two picks gives "sftp2:a:2",
            // so every pick resolves a different view model.
            val currentSftp = secondHostId?.let { hostId ->
                keelViewModel(key = "sftp2:$hostId:$paneKey") { appContainer ->
                    SftpViewModel(appContainer, hostId, secondPath)
                }
            }
            val leftState = model.state.collectAsStateWithLifecycle()
            // Null while no second host is picked, which also leaves rightAddressing and
            // rightEntries null.
            val rightState = currentSftp?.state?.collectAsStateWithLifecycle()?.value
            val leftHostLabel = leftState.value.hostLabel
            val leftPath = leftState.value.path
            // An empty path shows as an ellipsis, e.g. label "box" with an empty path gives "box ·
            // …".
            val leftAddressing = "$leftHostLabel · ${leftPath.ifEmpty { "…" }}"
            val rightAddressing =
                rightState?.let { "${it.hostLabel} · ${it.path.ifEmpty { "…" }}" }
            // Copies of each pane's entries, rebuilt only when that pane's list changes.
            val leftEntries = remember(leftState.value.entries) { leftState.value.entries.map { it.copy() } }
            val rightEntries = remember(rightState?.entries) { rightState?.entries?.map { it.copy() } }
            // Tell each pane what the other one shows.
            LaunchedEffect(selecting, leftEntries, rightEntries, leftAddressing, rightAddressing) {
                model.setOtherPane(rightAddressing, rightEntries, selecting)
                currentSftp?.setOtherPane(leftAddressing, leftEntries, selecting)
            }
            // Clears both selections and leaves selection mode; used when a pane ends selection
            // mode, opens a path in the other pane, or the right pane goes back.
            val clearSelections = {
                model.clearSelection()
                currentSftp?.clearSelection()
                selecting = false
            }
            // Sign of a movement toward the end side, mirrored for right-to-left layouts.
            val direction = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1 else 1
            Row(Modifier.fillMaxSize()) {
                Box(
                    Modifier.weight(1f).fillMaxHeight().touchedFirst {
                        rightFocused = false
                    },
                ) {
                    // The left pane learns of the right one only after a host is picked, and a
                    // swipe whose delta times direction is positive, toward the end side, moves
                    // focus right.
                    SftpPane(
                        vm = model,
                        onDone = onBack,
                        onTerminal = onEdit,
                        other = rightAddressing?.let { OtherPane(it, selecting, false) },
                        toOther = { items ->
                            currentSftp?.copyFromOtherPane(model.clipFor(items))
                        },
                        otherVm = currentSftp,
                        onComparePanes = { active ->
                            selecting = active
                            if (!active) clearSelections()
                        },
                        handleBack = !rightFocused,
                        onTilt = { delta ->
                            if (delta * direction > 0) rightFocused = true
                        },
                        openInOther = { path ->
                            clearSelections()
                            if (currentSftp != null && secondHostId == startHostId) {
                                // The right pane already shows the start host, so the existing
                                // view model navigates instead of being rebuilt.
                                currentSftp.open(path)
                            } else {
                                // Otherwise a new right view model for startHostId is built at
                                // this path; bumping the key forces that even when the host id is
                                // unchanged.
                                secondPath = path
                                paneKey += 1
                                secondHostId = startHostId
                            }
                            rightFocused = true
                        },
                        keyFocus = !rightFocused,
                        onTab = {
                            if (currentSftp != null) {
                                // Returning true reports that focus moved; with no right pane
                                // there is nowhere to go, so it returns false.
                                rightFocused = true
                                true
                            } else {
                                false
                            }
                        },
                        onKeyFocus = { rightFocused = false },
                    )
                }
                VerticalDivider(color = Keel.colors.riggingSoft)
                Box(
                    Modifier.weight(1f).fillMaxHeight().touchedFirst {
                        // Touching anywhere in the right box, chooser included, gives focus to the
                        // right side.
                        rightFocused = true
                    },
                ) {
                    if (currentSftp == null) {
                        // A pick bumps paneKey and sets the host, which makes currentSftp non-null
                        // and swaps the chooser for a pane.
                        HostFilesChooser(
                            container = container,
                            onPick = {
                                secondPath = null
                                paneKey += 1
                                secondHostId = it
                            },
                        )
                    } else {
                        // Back clears selections, disconnects and nulls the host so the chooser
                        // returns; a swipe toward the start side hands focus back left.
                        SftpPane(
                            vm = currentSftp,
                            onDone = {
                                clearSelections()
                                currentSftp.disconnect()
                                secondHostId = null
                            },
                            onTerminal = onEdit,
                            other = OtherPane(leftAddressing, selecting, true),
                            toOther = { items ->
                                model.copyFromOtherPane(currentSftp.clipFor(items))
                            },
                            otherVm = model,
                            onComparePanes = { active ->
                                selecting = active
                                if (!active) clearSelections()
                            },
                            handleBack = rightFocused,
                            onTilt = { delta ->
                                if (delta * direction < 0) rightFocused = false
                            },
                            openInOther = { path ->
                                rightFocused = false
                                if (secondHostId == startHostId) {
                                    // The left model opens the path only while the right pane
                                    // shows startHostId; otherwise focus still moves left but
                                    // nothing opens.
                                    model.open(path)
                                }
                            },
                            paneKey = "2",
                            keyFocus = rightFocused,
                            onKeyFocus = { rightFocused = true },
                        )
                    }
                }
            }
        }
        // Placed after the constraint box inside the outer Box, so the drag layer covers both
        // panes and the divider.
        FileDragLayer(dragState)
    }
}

/*
 * Wires up a split files view: small handlers update Compose state shared between two SFTP panes,
 * and a chooser lists what a pane can open. The handlers take MutableState holders for the shown
 * key, picked path, reopen stamp, busy flag and compare-direction flag, so each callback reads and
 * writes the same values. The chooser reports each choice as one string through onPick.
 * onPathPicked either opens a path in the live model or records it and bumps the stamp, and
 * cancelCompare stops comparing in both panes.
 */

/**
 * Plain accessors over MutableState.value; the path, counter, flag and busy pairs differ only in
 * name or value type.
 */
private fun readPath(s: MutableState<String>) = s.value
private fun writePath(s: MutableState<String>, v: String) { s.value = v }

private fun readCounter(s: MutableState<Int>) = s.value
private fun writeCounter(s: MutableState<Int>, v: Int) { s.value = v }

private fun readFlag(s: MutableState<Boolean>) = s.value
private fun writeFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun readBusy(s: MutableState<Boolean>) = s.value
private fun writeBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// Clears the flag and stops comparing in this pane and, if present, the other one.
private fun cancelCompare(local: SftpViewModel, remote: SftpViewModel?, awaitingDirection: MutableState<Boolean>): Unit? {
    writeFlag(awaitingDirection, false)
    local.stopCompare()
    // The safe call makes the result null when there is no other pane, which is why the return
    // type is Unit?.
    return remote?.stopCompare()
}

// Confirmed: raise the flag; otherwise cancel.
private fun onCompareConfirmed(
    cancelCompare: () -> Unit,
    awaitingDirection: MutableState<Boolean>,
    confirmed: Boolean,
) {
    // Only a true answer sets the flag; a false one leaves all cleanup to the cancelCompare lambda
    // passed in.
    if (confirmed) writeFlag(awaitingDirection, true) else cancelCompare()
}

// Opens the picked path in place when the pane already shows this key;
// otherwise records the key and path and bumps the stamp so it reopens.
private fun onPathPicked(
    model: SftpViewModel?,
    key: String,
    onPicked: () -> Unit,
    path: MutableState<String>,
    compareKey: MutableState<String>,
    compareStamp: MutableState<Int>,
    busy: MutableState<Boolean>,
    picked: String,
) {
    // This branch runs when there is no live model or the stored key differs from key. onPicked
    // runs first, then the picked path and key are stored and the stamp rises, e.g. from 3 to 4,
    // so it changes even when the same path and key are picked again.
    if (model == null || readPath(path) != key) {
        onPicked()
        writePath(compareKey, picked)
        writePath(path, key)
        writeCounter(compareStamp, readCounter(compareStamp) + 1)
    } else {
        // With the same key and a live model, the path opens directly and only busy changes
        // afterwards.
        model.open(picked)
    }
    // Busy is raised on both branches; onFolderOpened is the handler here that lowers it.
    writeBusy(busy, true)
}

// Copies the items chosen in the other pane into this one.
private fun onItemsCopied(local: SftpViewModel, other: SftpViewModel, items: List<EntryUi>) {
    // clipFor builds the clip from the other pane's model, and this pane's model performs the
    // copy.
    local.copyFromOtherPane(other.clipFor(items))
}

// Confirmed: raise the flag; otherwise cancel.
private fun onCopyConfirmed(
    cancelCompare: () -> Unit,
    awaitingDirection: MutableState<Boolean>,
    confirmed: Boolean,
) {
    // Same rule as onCompareConfirmed: only a true answer raises the flag.
    if (confirmed) writeFlag(awaitingDirection, true) else cancelCompare()
}

// Opens a folder in the other pane only when it shows the same key.
private fun onFolderOpened(
    key: String,
    model: SftpViewModel,
    container: AppContainer,
    path: MutableState<String>,
    busy: MutableState<Boolean>,
    state: State<SftpUiState>,
    opened: String,
) {
    // Only when the key stored in path equals key is the folder opened and busy cleared.
    if (readPath(path) == key) {
        model.open(opened)
        writeBusy(busy, false)
    } else {
        // On a mismatch nothing opens and busy keeps its value; the message names the other pane's
        // host from the current UI state.
        container.messenger.show(
            "The other pane shows ${state.value.hostLabel}, so this folder " +
                "can't open there.",
        )
    }
}

// Runs without consuming, so the pane's own taps still get through.
private fun Modifier.touchedFirst(onTouch: () -> Unit): Modifier = pointerInput(Unit) {
    // The loop ends only when the pointer-input coroutine is cancelled, such as when the modifier
    // leaves composition.
    awaitPointerEventScope {
        while (true) {
            // The Initial pass delivers events here before children see them, and onTouch runs for
            // every event, including moves and releases, not just presses.
            awaitPointerEvent(PointerEventPass.Initial)
            onTouch()
        }
    }
}

/** Chooses what to open in a files pane: device, picked folders or a file-capable host. */
@Composable
private fun HostFilesChooser(
    container: AppContainer,
    onPick: (String) -> Unit,
) {
    val session by container.vault.snapshot.collectAsStateWithLifecycle()
    // Rebuilt only when the session snapshot changes: each host's settings are resolved with its
    // groups, unknown protocols are dropped, only SSH, MOSH and FTP remain, and the rest are
    // sorted by lowercased label.
    val hosts = remember(session) {
        session.hosts
            .filter {
                val settings = resolveHostSettings(it, session.groups)
                settings.unknownProtocol == null && (
                    settings.protocol == Protocol.SSH ||
                        settings.protocol == Protocol.MOSH ||
                        settings.protocol == Protocol.FTP
                    )
            }
            .sortedBy { it.label.lowercase() }
    }
    Column(Modifier.fillMaxSize().background(Keel.colors.hull)) {
        KeelTopBar(
            title = "Open files",
            subtitle = "In this pane, beside the other",
        )
        val context = LocalContext.current
        // Neither remember has keys, so access and library roots are read once while the chooser
        // stays in composition.
        val fullAccess = remember { DeviceFiles.hasAll(context) }
        val libraryFolders = remember {
            // Any failure while reading roots gives an empty list, so the device row and hosts
            // still show.
            runCatching { PickedFolders(context).roots() }.getOrDefault(emptyList())
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            hostFilesChooserItems(fullAccess, libraryFolders, hosts, onPick)
        }
    }
}

/*
 * Fills a lazy list with places to browse files: an optional row for the whole device, one summary
 * row for picked folders, then a row per host. Each row reports a string key through onOpen,
 * either a fixed "device:" key or the host's id.
 */

/** The icon at the start of a files-chooser row. */
@Composable
private fun LeadingIcon(icon: ImageVector) {
    Icon(icon, contentDescription = null, tint = Keel.colors.ink2)
}

// Lazy list content of the host files chooser: the "This phone" row, the folders the user picked,
// and one row per host.
private fun androidx.compose.foundation.lazy.LazyListScope.hostFilesChooserItems(
    showThisPhone: Boolean,
    pickedFolders: List<PickedFolders.Root>,
    hosts: List<Host>,
    onOpen: (String) -> Unit,
) {
    if (showThisPhone) item {
        KeelRow(
            title = "This phone",
            subtitle = "All of this phone\u2019s files",
            onClick = { onOpen("device:all") },
            leading = { LeadingIcon(Icons.Outlined.Smartphone) },
            onClickLabel = "Open its files",
            showChevron = true,
        )
    }
    // The row is omitted when nothing was picked. Otherwise all roots share one row, e.g. roots
    // named DCIM and Music show "DCIM, Music".
    if (pickedFolders.isNotEmpty()) item {
        KeelRow(
            title = "Folders you picked",
            subtitle = pickedFolders.joinToString(", ") { it.name },
            onClick = { onOpen("device:picked") },
            leading = { LeadingIcon(Icons.Outlined.Folder) },
            onClickLabel = "Open them",
            showChevron = true,
        )
    }
    // Rows follow the hosts list order, addressed only by index.
    items(hosts.size) { index ->
        val host = hosts[index]
        KeelRow(
            title = host.label.ifBlank { host.address },
            subtitle = host.address,
            monoSubtitle = true,
            onClick = { onOpen(host.id) },
            leading = { LeadingIcon(Icons.Outlined.Dns) },
            onClickLabel = "Open its files",
            showChevron = true,
        )
    }
}

/*
 * Hosts one SFTP browser pane by feeding a SftpViewModel's state into SftpScreen and routing the
 * screen's actions to system document pickers, the app messenger, the view model or the caller's
 * callbacks. Pending-state variables carry a chosen entry or remote folder across a picker launch
 * to its result callback. While an entry is being edited, the text editor takes over the whole
 * pane until it is closed. The pane also registers drag-and-drop hooks in the shared drag state
 * under its pane key.
 */

/**
 * paneKey is the key in the shared drag map, so two panes shown together need different keys or
 * the second registration replaces the first.
 */
@Composable
private fun SftpPane(
    vm: SftpViewModel,
    onDone: () -> Unit,
    onTerminal: (String) -> Unit,
    other: OtherPane? = null,
    toOther: (List<EntryUi>) -> Unit = {},
    otherVm: SftpViewModel? = null,
    onComparePanes: (Boolean) -> Unit = {},
    handleBack: Boolean = true,
    onTilt: (Int) -> Unit = {},
    openInOther: ((String) -> Unit)? = null,
    paneKey: String = "1",
    keyFocus: Boolean = true,
    onTab: () -> Boolean = { false },
    onKeyFocus: () -> Unit = {},
) {
    val context = LocalContext.current
    val container = LocalAppContainer.current
    // Drag-and-drop hooks of this pane, rebuilt when the view model changes.
    val drag = LocalFileDrag.current
    // Keying on vm gives a new DragPane for a new view model, and that new instance also restarts
    // the DisposableEffect below, because dragPane is one of its keys.
    val dragPane = remember(vm) {
        DragPane(
            paneKey,
            vm::clipFor,
            vm::drop,
            vm::open,
            vm::refresh,
            { items -> vm.dragOut(context, items) },
        )
    }
    // Register the pane with the shared drag state under its key; on disposal
    // drop it only while it is still the registered one.
    DisposableEffect(drag, dragPane) {
        // With no drag state provided, nothing is registered and drag-and-drop stays inert for
        // this pane.
        drag?.panes?.put(paneKey, dragPane)
        // The two-argument remove leaves the key alone if another pane has since been put under
        // it.
        onDispose { drag?.panes?.remove(paneKey, dragPane) }
    }
    val state by vm.state.collectAsStateWithLifecycle()
    // Stores the entry chosen for download while the create-document picker is open, because the
    // result callback only receives a URI.
    val pendingDownloadState = remember { mutableStateOf<EntryUi?>(null) }
    var pendingDownload by pendingDownloadState
    val createLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/octet-stream"),
        ) { uri ->
            val pending = pendingDownload
            // Cleared before the URI check so that a cancelled picker cannot leave a stale entry
            // behind for a later result.
            pendingDownload = null
            if (uri != null && pending != null) vm.download(context, pending, uri)
        }
    // The upload call passes no remote destination, so the view model decides where the file
    // lands.
    val filePicker =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) vm.upload(context, uri)
        }
    // Remote destination of the local folder picked next.
    val pendingTreeState = remember { mutableStateOf<String?>(null) }
    var pendingTree by pendingTreeState
    val treePicker =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            val dest = pendingTree
            // Cleared on every result, whether or not a folder was picked.
            pendingTree = null
            if (uri != null && dest != null) vm.uploadTree(context, uri, dest)
        }
    // Entries of a multi-select download, waiting for the folder they go to.
    val pendingMany = remember { mutableStateOf<List<EntryUi>?>(null) }
    val folderPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            val items = pendingMany.value
            // Cleared on every result, whether or not a folder was picked.
            pendingMany.value = null
            if (uri != null && items != null) vm.downloadAll(context, items, uri)
        }
    // Entry open in the full-screen text editor.
    val editingState = remember { mutableStateOf<EntryUi?>(null) }
    var editing by editingState

    val edit = editing
    if (edit != null) {
        // The subtitle joins the host label and path, for example host label "web" and path
        // "/etc/hosts" give "web:/etc/hosts".
        val tabTitle = "${state.hostLabel}:${edit.path}"
        EditorScreen(
            title = edit.name,
            subtitle = tabTitle,
            load = { vm.readText(edit.path) },
            save = { text, snapshot -> vm.saveText(edit.path, text, snapshot) },
            onError = { container.messenger.show(it) },
            onClose = { editing = null },
            editable = true,
        )
        // SftpScreen is not composed while an entry is being edited; onClose clears editing, and
        // recomposition then brings the listing back.
        return
    }
    SftpScreen(
        state = state,
        actions = SftpPaneActions(
            onDone = onDone,
            vm = vm,
            openInOther = openInOther,
            context = context,
            otherVm = otherVm,
            create = createLauncher,
            pendingDownload = pendingDownloadState,
            editing = editingState,
            container = container,
            open = filePicker,
            pickFolder = folderPicker,
            pendingMany = pendingMany,
            pickTree = treePicker,
            pendingTree = pendingTreeState,
            onTerminal = onTerminal,
            toOther = toOther,
            onComparePanes = onComparePanes,
        ),
        pane = other,
        handleBack = handleBack,
        onTilt = onTilt,
        interactions = dragPane,
        keyFocus = keyFocus,
        onTab = onTab,
        onKeyFocus = onKeyFocus,
    )
}

/*
 * Builds the settings destinations that tie screens to view models created from the shared app
 * container. The settings routes either build their own view models or, for terminal
 * preferences, write straight to the container's settings.
 */

@Composable
fun TerminalPrefsRoute(onDone: () -> Unit) {
    val container = LocalAppContainer.current
    val settings by container.settings.settings.collectAsStateWithLifecycle()
    // Remembered per container, so the screen gets the same save lambda across recompositions.
    val save = remember(container) {
        { change: (TerminalSettings) -> TerminalSettings ->
            container.settings.update { it.copy(terminal = change(it.terminal)) }
            // Open sessions pick up the new cursor style right away.
            container.sessions.sessions.value.forEach {
                // After the update, reads the cursor style from the settings flow's current value
                // and applies it to every open session.
                it.applyCursorStyle(container.settings.settings.value.terminal.cursorStyle)
            }
        }
    }
    TerminalPrefsScreen(
        terminal = settings.terminal,
        save = save,
        onBack = onDone,
    )
}

@Composable
fun SecurityRoute(onDone: () -> Unit) {
    val container = LocalAppContainer.current
    // The fixed key gives one SecurityViewModel per owner, so returning to this route reuses its
    // existing state.
    val model: SecurityViewModel = viewModel(
        key = "security",
        factory = viewModelFactory { initializer { SecurityViewModel(container) } },
    )
    val state by model.state.collectAsStateWithLifecycle()
    SecurityScreen(
        state = state,
        onDeviceToggle = model::setDevice,
        onSetPassword = model::setPassword,
        onRemovePassword = model::removePassword,
        onAutoLockChange = model::setAutoLock,
        onBack = onDone,
    )
}

@Composable
fun SyncSettingsRoute(onDone: () -> Unit) {
    val container = LocalAppContainer.current
    val model: SyncViewModel = viewModel(
        key = "sync",
        factory = viewModelFactory { initializer { SyncViewModel(container) } },
    )
    // The model is passed on whole, so this route does not collect state itself.
    SyncRoute(model = model, onDone = onDone)
}

/*
 * Connects three settings destinations to the app container. The shared-vaults and import/export
 * destinations build their view models from the container and pass them to their screens. The
 * known-hosts destination works with the vault snapshot directly: it lists hosts from it, saves
 * new ones through a vault mutation, and exports them to a file the user chooses.
 */

@Composable
fun SharedVaultsSettingsRoute(onDone: () -> Unit) {
    val container: AppContainer = LocalAppContainer.current
    // The key keeps this view model apart from others in the same store, and the lambda runs only
    // when none exists yet under that key.
    val vm: SharedVaultsViewModel = viewModel(key = "shared") { SharedVaultsViewModel(container) }
    SharedVaultsRoute(viewModel = vm, onDone = onDone)
}

@Composable
fun ImportExportSettingsRoute(onDone: () -> Unit) {
    val container: AppContainer = LocalAppContainer.current
    val vm: ImportExportViewModel = viewModel(key = "import") { ImportExportViewModel(container) }
    ImportExportRoute(viewModel = vm, onDone = onDone)
}

@Composable
fun KnownHostsRoute(onDone: () -> Unit) {
    val container: AppContainer = LocalAppContainer.current
    // The snapshot is collected only while the lifecycle is at least STARTED, and the host list
    // recomposes when the vault emits a new snapshot.
    val state by container.vault.snapshot.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Lets the user pick a destination file, then writes the trusted host keys
    // there as a plain known_hosts text file.
    val saveDoc = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri ->
        if (uri != null) scope.launch {
            // The snapshot value is read when a file is picked, not when the launcher was built;
            // the result is shown as a message.
            saveKnownHosts(container, context, uri)
        }
    }

    KnownHostsScreen(
        hosts = state.knownHosts,
        onDelete = { k -> scope.launch { deleteKnownHost(container, k) } },
        onDone = onDone,
        onExport = { saveDoc.launch("known_hosts") },
    )
}

/**
 * Always returns a message instead of throwing, and writes nothing when there are no entries. A
 * count of 1 gives "Exported 1 host key"; a count of 3 gives "Exported 3 host keys".
 */
suspend fun exportKnownHosts(context: Context, uri: Uri, entries: List<KnownHost>): String {
    val (text, count) = KnownHostsExporter.render(entries)
    if (count == 0) return "There are no trusted SSH host keys to export yet."
    return try {
        withContext(Dispatchers.IO) {
            // Mode "wt" truncates the file, so it holds only the new list. A null stream becomes
            // an exception that the catch below turns into a message.
            context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray()) }
                ?: error("no stream")
        }
        "Exported ${if (count == 1) "1 host key" else "$count host keys"}"
    } catch (e: Exception) {
        "Could not export known hosts: ${e.message ?: "the file couldn't be written"}"
    }
}

/*
 * Composable route wrappers that pull shared objects from LocalAppContainer and hand them to the
 * log, log viewer and About screens, plus a helper that sends files to the system share sheet.
 * Routes read the container on each composition, while screens only receive plain values and
 * callbacks.
 */

@androidx.compose.runtime.Composable
fun LogsRoute(
    onOpen: (String) -> Unit,
    onDone: () -> Unit,
) {
    LogsScreen(
        logs = LocalAppContainer.current.logs.logs.collectAsStateWithLifecycle().value,
        onOpen = onOpen,
        onDone = onDone,
    )
}

@androidx.compose.runtime.Composable
fun LogRoute(id: String, onDone: () -> Unit) {
    val logs = LocalAppContainer.current.logs
    LogViewerRoute(logs = logs, id = id, onDone = onDone)
}

@androidx.compose.runtime.Composable
fun AboutRoute(onDone: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the package lookup to once per composition; a failed lookup or null
    // versionName becomes an empty string.
    val version = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()
    }
    val container = LocalAppContainer.current
    AboutScreen(
        version = version,
        onDone = onDone,
        showMessage = { container.messenger.show(it) },
    )
}

/** Hands one or many on-device [files] to the system share sheet as FileProvider content URIs. */
internal fun shareFiles(context: Context, files: List<File>) {
    if (files.isEmpty()) return
    val uris = ArrayList(
        files.map { f ->
            FileProvider.getUriForFile(context, "${context.packageName}.files", f)
        },
    )
    val single = files.size == 1
    val mime = if (single) {
        MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(files[0].extension.lowercase())
            ?: "application/octet-stream"
    } else {
        "*/*"
    }
    val send = if (single) {
        Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uris[0])
        }
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = mime
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
    }
    // Without this read grant, the receiving app cannot open the content URIs.
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // runCatching drops any failure to start the chooser, so sharing never crashes the caller.
    runCatching {
        val headline = if (single) "Share ${files[0].name}" else "Share ${files.size} files"
        context.startActivity(Intent.createChooser(send, headline))
    }
}
