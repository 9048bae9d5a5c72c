/*
 * Hosts one SFTP browser pane by feeding a SftpViewModel's state into SftpScreen and routing the
 * screen's actions to system document pickers, the app messenger, the view model or the caller's
 * callbacks. Pending-state variables carry a chosen entry or remote folder across a picker launch
 * to its result callback. While an entry is being edited, the text editor takes over the whole
 * pane until it is closed. The pane also registers drag-and-drop hooks in the shared drag state
 * under its pane key.
 */
package dev.keel.android.ui.nav

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.feature.editor.EditorScreen
import dev.keel.android.feature.sftp.DragPane
import dev.keel.android.feature.sftp.EntryUi
import dev.keel.android.feature.sftp.LocalFileDrag
import dev.keel.android.feature.sftp.OtherPane
import dev.keel.android.feature.sftp.SftpActions
import dev.keel.android.feature.sftp.SftpScreen
import dev.keel.android.feature.sftp.SftpViewModel
import dev.keel.android.ui.LocalAppContainer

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
    var pendingDownload by remember { mutableStateOf<EntryUi?>(null) }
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
    var pendingTree by remember { mutableStateOf<String?>(null) }
    val treePicker =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            val dest = pendingTree
            // Cleared on every result, whether or not a folder was picked.
            pendingTree = null
            if (uri != null && dest != null) vm.uploadTree(context, uri, dest)
        }
    // Entry open in the full-screen text editor.
    var editing by remember { mutableStateOf<EntryUi?>(null) }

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
        actions =
            object : SftpActions {
                override fun done() = onDone()

                override fun terminal(path: String) = onTerminal(path)

                override fun openInOtherPane(path: String) {
                    // Does nothing when openInOther is null.
                    openInOther?.invoke(path)
                }

                override val clipboardContext: Context
                    get() = context

                override val otherModel: SftpViewModel?
                    get() = otherVm

                override val run: SftpViewModel
                    get() = vm

                override fun download(entry: EntryUi) {
                    // The entry must be stored before launch, because the callback reads it only
                    // after the picker returns.
                    pendingDownload = entry
                    // The entry's name is offered as the suggested file name.
                    createLauncher.launch(entry.name)
                }

                override fun upload() {
                    // Any MIME type may be picked.
                    filePicker.launch(arrayOf("*/*"))
                }

                override fun uploadFolder(dest: String) {
                    pendingTree = dest
                    // A null input starts the tree picker at its default location.
                    treePicker.launch(null)
                }

                override fun edit(entry: EntryUi) {
                    editing = entry
                }

                override fun message(text: String) = container.messenger.show(text)

                override fun compare(enabled: Boolean) = onComparePanes(enabled)

                override fun sendToOther(entries: List<EntryUi>) = toOther(entries)
            },
        pane = other,
        handleBack = handleBack,
        onTilt = onTilt,
        interactions = dragPane,
        keyFocus = keyFocus,
        onTab = onTab,
        onKeyFocus = onKeyFocus,
    )
}
