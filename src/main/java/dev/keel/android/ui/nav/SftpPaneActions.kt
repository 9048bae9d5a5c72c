/*
 * Binds one file pane's view callbacks to that pane's SftpViewModel, and most calls pass straight
 * through. Operations that span both panes (sync planning and runs, the sync route, opening in the
 * other pane, handing entries across) use the optional second model or callbacks, and fall back to
 * this pane when those are null. Single and multi-select downloads first store their entries in
 * shared MutableState and only then launch a system picker, so the entries are already set when
 * the picker returns. Open With copies the file to the phone and starts a chooser, and any failure
 * is reported through the app messenger.
 */
package dev.keel.android.ui.nav

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import dev.keel.android.feature.sftp.CopyChoice
import dev.keel.android.feature.sftp.EntryUi
import dev.keel.android.feature.sftp.FileGroup
import dev.keel.android.feature.sftp.FileView
import dev.keel.android.feature.sftp.MoveChoice
import dev.keel.android.feature.sftp.SftpActions
import dev.keel.android.feature.sftp.SftpViewModel
import dev.keel.android.feature.sftp.TapAction
import dev.keel.android.ui.KeelWindows

/**
 * Act on one file pane as a [SftpActions] -- every ops callback and
 * pane-model op the view drives, bound to that pane's [vm].
 */
internal class SftpPaneActions(
    private val onDone: () -> Unit,
    private val vm: SftpViewModel,
    private val openInOther: ((String) -> Unit)?,
    private val context: android.content.Context,
    private val otherVm: SftpViewModel?,
    private val create: ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val pendingDownload: MutableState<EntryUi?>,
    private val editing: MutableState<EntryUi?>,
    private val container: dev.keel.android.di.AppContainer,
    private val open: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    private val pickFolder: ManagedActivityResultLauncher<android.net.Uri?, android.net.Uri?>,
    private val pendingMany: MutableState<List<EntryUi>?>,
    private val pickTree: ManagedActivityResultLauncher<android.net.Uri?, android.net.Uri?>,
    private val pendingTree: MutableState<String?>,
    private val onTerminal: (hostId: String) -> Unit,
    private val toOther: (List<EntryUi>) -> Unit,
    private val onComparePanes: (Boolean) -> Unit,
) : SftpActions {
        // Navigation
        override fun close() = onDone()

    override fun open(path: String) = vm.open(path)

    override fun openEntry(e: EntryUi) = vm.openEntry(e)

    override fun setView(v: FileView) = vm.setView(v)

    override fun zoom(dir: Int) = vm.zoom(dir)

    // Folder tree: the toggle lives on the pane model.
    override fun setFolderTree(on: Boolean) = vm.setFolderTree(on)

    /**
     * When openInOther is null, the path opens in this same pane instead.
     */
    override fun openInOtherPane(path: String) = openInOther?.invoke(path) ?: vm.open(path)

    override fun setTap(
        g: FileGroup,
        a: TapAction,
    ) = vm.setTap(g, a)

    // Load pictures, then ask for thumbnails per file -- bytes back for
    // decoding.
    override fun loadPictures() = vm.loadPictures()

    /**
     * Suspends until the pane model returns the raw bytes, which the caller decodes.
     */
    override suspend fun thumbnail(e: EntryUi): ByteArray? = vm.thumbnail(e)

    override fun up(): Boolean = vm.up()

    override fun back(): Boolean = vm.back()

    override fun forward(): Boolean = vm.forward()

    override fun stopWorking() = vm.stopWorking()

    // Every picked file uploads through the pane model.
    override fun uploadFrom(uris: List<android.net.Uri>) = uris.forEach { vm.upload(context, it) }

    override fun openInNewWindow(path: String) {
        // The new window connects to the same host as this pane and opens at the given path.
        KeelWindows.open(context, host = vm.hostId, path = path)
    }

    override fun goTo(
        typed: String,
        onError: (String) -> Unit,
        onOk: () -> Unit,
    ) = vm.goTo(typed, onError, onOk)

    override fun refresh() = vm.refresh()

    override fun toggleHidden() = vm.toggleHidden()

    override fun setSort(order: dev.keel.android.feature.sftp.SortOrder) = vm.setSort(order)

    /**
     * Retrying reconnects the pane model rather than repeating the last operation.
     */
    override fun retry() = vm.connect()

    // File ops
    override fun mkdir(name: String) = vm.mkdir(name)

    override fun newFolderWith(
        items: List<EntryUi>,
        name: String,
    ) = vm.newFolderWith(items, name)

    /**
     * Suspends for the folder names under dir, as the pane model lists them.
     */
    override suspend fun folders(dir: String): List<String> = vm.folders(dir)

    override fun rename(
        e: EntryUi,
        name: String,
    ) = vm.rename(e, name)

    override suspend fun preview(e: EntryUi): dev.keel.core.sftp.Preview.Result = vm.preview(e)

    override fun answerData(yes: Boolean) = vm.answerData(yes)

    // The route depends on whether the other pane is the phone itself.
    override fun syncRoute(path: String?) = vm.syncRoute(path, otherVm?.isPhone() == true)

    // Rename-pattern presets.
    override fun renamePresets() = vm.renamePresets()

    override fun saveRenamePresets(list: List<dev.keel.core.sftp.RenamePresets.Preset>) =
        vm.saveRenamePresets(list)

    // Plan in this pane's model against the other pane's end, if any.
    override suspend fun syncPlan(
        path: String?,
        mode: dev.keel.core.sftp.FolderSync.Mode,
        onProgress: (Int, Int) -> Unit,
    ): dev.keel.core.sftp.FolderSync.Plan = vm.syncPlan(path, otherVm?.syncEnd(), mode, onProgress)

    override fun syncRun(
        path: String?,
        actions: List<dev.keel.core.sftp.FolderSync.Action>,
    ) {
        // otherVm is read once, so the end passed in and the pane refreshed afterwards are the
        // same model; with no other pane both are null and nothing is refreshed.
        val other = otherVm
        // The trailing lambda is handed to the pane model and refreshes the other pane when it is
        // called.
        vm.syncRun(path, other?.syncEnd(), actions) { other?.refresh() }
    }

    override fun renameMany(renames: List<Pair<EntryUi, String>>) = vm.renameMany(renames)

    override fun delete(e: EntryUi) = vm.delete(e)

    override fun chmod(
        e: EntryUi,
        mode: Int,
    ) = vm.chmod(e, mode)

    override fun download(e: EntryUi) {
        // The entry is stored before the launch so it is in place when the create-document result
        // arrives, and the entry name is offered as the suggested file name.
        pendingDownload.value = e
        create.launch(e.name)
    }

    override fun editInKeel(e: EntryUi) {
        // This only records the entry; whatever observes editing acts on it.
        editing.value = e
    }

    // Open With: fetch a local copy, then hand the file to a chooser.
    override fun openWith(e: EntryUi) {
        // The callback receives the local File that the pane model downloaded.
        vm.downloadForOpen(context, e) { file ->
            try {
                // The authority is the package name plus ".files", which must match a FileProvider
                // declared for the app; if it does not match, the call throws and the catch below
                // handles it.
                val uri = androidx.core.content.FileProvider
                    .getUriForFile(context, context.packageName + ".files", file)
                val mime = context.contentResolver.getType(uri)
                    ?: android.webkit.MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(file.extension.lowercase())
                    ?: "*/*"
                // The read grant lets the app the user picks read the content URI.
                val send = android.content.Intent(android.content.Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(
                    android.content.Intent.createChooser(
                        send,
                        "Open ${file.name}",
                    ),
                )
            } catch (failure: Throwable) {
                // Any Throwable from the block above ends here, including the case where no
                // activity can handle the intent.
                container.messenger.show("No app on this phone can open ${file.name}.")
            }
        }
    }

    /**
     * The picker accepts files of any MIME type.
     */
    override fun upload() = open.launch(arrayOf("*/*"))

    override fun uploadFolder(dest: String) {
        pendingTree.value = dest
        // A null input starts the tree picker at its default location.
        pickTree.launch(null)
    }

    override fun compress(
        items: List<EntryUi>,
        format: dev.keel.core.sftp.Archives.Format,
    ) = vm.compress(items, format)

    override fun extract(
        e: EntryUi,
        mode: dev.keel.core.sftp.Archives.ExtractMode,
    ) = vm.extract(e, mode)

    override fun duplicate(items: List<EntryUi>) = vm.duplicate(items)

    override fun deleteAll(items: List<EntryUi>) = vm.deleteAll(items)

    // Multi-select download: remember the entries, then pick a target
    // folder.
    override fun downloadAll(items: List<EntryUi>) {
        // The entries are set before the folder picker opens, and null means the picker is given
        // no starting folder.
        pendingMany.value = items
        pickFolder.launch(null)
    }

    override fun chmodAll(
        items: List<EntryUi>,
        mode: Int,
    ) = vm.chmodAll(items, mode)

    override fun cut(items: List<EntryUi>) = vm.cut(items)

    override fun copy(items: List<EntryUi>) = vm.copy(items)

    override fun moveTo(
        items: List<EntryUi>,
        path: String,
        onError: (String) -> Unit,
        onOk: () -> Unit,
    ) = vm.moveTo(items, path, onError, onOk)

    // Resolve a pending move prompt; no answer counts as cancel.
    override fun answerMove(choice: MoveChoice?) = vm.answerMove(choice ?: MoveChoice.CANCEL)

    // No folder given: paste where the pane model defaults to.
    override fun paste(dir: String?) = if (dir == null) vm.paste() else vm.paste(dir)

    override fun clearClip() = vm.clearClip()

    override fun copyText(
        text: String,
        what: String,
    ) = vm.copyText(context, text, what)

    /**
     * The pane model prepares the items, and the lambda passes its result to shareFiles on this
     * context.
     */
    override fun share(items: List<EntryUi>) = vm.share(context, items) { shareFiles(context, it) }

    override fun toggleStar(path: String) = vm.toggleStar(path)

    // Move a starred path to a new position.
    override fun moveStar(
        path: String,
        to: Int,
    ) = vm.moveStar(path, to)

    // Undo the most recent undoable op.
    override fun undo() = vm.undoLast()

    // Compare folder; null stops comparing.
    override fun compare(path: String?) {
        if (path == null) vm.stopCompare() else vm.compareFolder(path)
    }

    override suspend fun search(
        query: dev.keel.core.sftp.Search.Query,
        onProgress: (done: Int, total: Int) -> Unit,
    ): dev.keel.core.sftp.Search.Result = vm.search(query, onProgress)

    // Open a terminal only when the pane model yields a target.
    override fun terminalHere(dir: String) {
        // onTerminal runs only when terminalHere returns a non-null host id.
        vm.terminalHere(dir)?.let(onTerminal)
    }

    /**
     * Cancels one transfer, identified by its id.
     */
    override fun cancelTransfer(id: String) = vm.cancel(id)

    // Drop every finished transfer.
    override fun clearTransfers() = vm.clearFinished()

    // Hand the picked entries to the other pane.
    override fun toOtherPane(items: List<EntryUi>) = toOther(items)

    // Resolve a pending copy prompt.
    override fun answerCopy(choice: CopyChoice) = vm.answerCopy(choice)

    override fun serve(path: String) = vm.serve(path)

    override fun stopServing(path: String) = vm.stopServing(path)

    // Two-pane compare on or off.
    override fun comparePanes(on: Boolean) = onComparePanes(on)
    }
