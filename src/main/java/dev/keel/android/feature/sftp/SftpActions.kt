/*
 * Declares the set of requests the SFTP screen can make of its controller, grouped into
 * navigation, per-entry and bulk actions, clipboard, transfers, view, dialog submissions and
 * connection prompts. Plain calls return Unit or a Boolean and leave any visible effect to the
 * implementation. Suspend functions such as thumbnail, preview, search, folders and syncPlan hand
 * data straight back to the caller. Several members carry empty default bodies, so an
 * implementation only has to override the features it supports; those defaults do nothing and
 * report nothing.
 */
package dev.keel.android.feature.sftp

import android.net.Uri
import dev.keel.core.sftp.Archives
import dev.keel.core.sftp.FolderSync
import dev.keel.core.sftp.Preview
import dev.keel.core.sftp.RenamePresets
import dev.keel.core.sftp.Search

/**
 * The SFTP screen's action surface: everything the UI can ask the controller to do.
 */
interface SftpActions {
    // Navigation
    fun open(path: String)
    fun up(): Boolean
    fun back(): Boolean
    /**
     * By default forward reports false, so an implementation that keeps no forward history needs
     * no override.
     */
    fun forward(): Boolean = false
    /**
     * The default body calls neither onError nor onOk, so a caller that waits on one of them gets
     * no answer unless the implementation overrides this.
     */
    fun goTo(typed: String, onError: (String) -> Unit, onOk: () -> Unit) {}
    fun refresh()
    fun retry()

    // Per-entry actions
    fun openEntry(entry: EntryUi)
    fun rename(entry: EntryUi, name: String)
    fun chmod(entry: EntryUi, mode: Int)
    fun toggleStar(path: String)
    fun setTap(group: FileGroup, action: TapAction)

    // Bulk actions (the multi-select bar).
    fun deleteAll(items: List<EntryUi>)
    fun chmodAll(items: List<EntryUi>, mode: Int)
    fun downloadAll(items: List<EntryUi>)

    /** Rename in bulk. */
    fun renameMany(renames: List<Pair<EntryUi, String>>)

    /** The user's rename presets. */
    fun renamePresets(): List<RenamePresets.Preset>

    /** Persist the preset list. */
    fun saveRenamePresets(list: List<RenamePresets.Preset>)

    /** Image thumbnail bytes for [entry], or null when there is none. */
    suspend fun thumbnail(entry: EntryUi): ByteArray?

    /** Text preview for [entry]. */
    suspend fun preview(entry: EntryUi): Preview.Result

    /** Copy text (a path or the URL) to the clipboard, labeled [what] in the confirmation. */
    fun copyText(text: String, what: String)

    /** Serve [path]. */
    fun serve(path: String) {}

    /** Stop serving [path]. */
    fun stopServing(path: String) {}

    /** Move the starred [path] to position [to]. */
    fun moveStar(path: String, to: Int) {}
    /**
     * Empty by default, so only implementations that override it react to a zoom request.
     */
    fun zoom(dir: Int) {}

    fun loadPictures()

    /** The tree pane setting (folder rail). */
    fun setFolderTree(on: Boolean) {}

    /** Folders under [dir], for the move/copy target picker. */
    suspend fun folders(dir: String): List<String> = emptyList()

    /** Search with [query], reporting progress through [onProgress]. */
    suspend fun search(query: Search.Query, onProgress: (Int, Int) -> Unit): Search.Result

    /** The sync route for [path] (null: the folder in the other pane). */
    fun syncRoute(path: String?): SyncRoute

    /** Plan a sync with [path] (null: the other pane's folder) in [mode], reporting progress through [onProgress]. */
    suspend fun syncPlan(path: String?, mode: FolderSync.Mode, onProgress: (Int, Int) -> Unit): FolderSync.Plan
    /**
     * Unlike syncPlan this is not a suspend function, so it returns to the caller without waiting
     * for the actions to finish.
     */
    fun syncRun(path: String?, actions: List<FolderSync.Action>)

    /** Name a folder and put the selection in it. */
    fun newFolderWith(items: List<EntryUi>, name: String) {}

    /** Open [entry] in another app. */
    fun openWith(entry: EntryUi)

    /** Open [entry] for editing in the app. */
    fun editInKeel(entry: EntryUi)

    /** System share sheet for the selection. */
    fun share(items: List<EntryUi>)

    /** Open a terminal in [dir]. */
    fun terminalHere(dir: String)

    // Clipboard
    fun copy(items: List<EntryUi>)
    fun cut(items: List<EntryUi>)
    /** Pastes the clip into [dir]; null pastes into the folder shown. */
    fun paste(dir: String?)
    fun clearClip()
    fun undo()

    // Transfers
    fun upload()
    /** Upload every file behind [uris] into the current folder. */
    fun uploadFrom(uris: List<Uri>) {}
    /** Pick a local folder and upload it, files and subfolders, into [dest]. */
    fun uploadFolder(dest: String)
    fun download(entry: EntryUi)
    fun clearTransfers()
    fun cancelTransfer(id: String)
    /** Stop all running work. */
    fun stopWorking() {}

    // View
    fun setView(view: FileView)
    fun setSort(order: SortOrder)

    fun toggleHidden()

    // Dialog submissions
    fun mkdir(name: String)
    fun delete(entry: EntryUi)
    /**
     * The outcome arrives through onError with a message or through onOk, not through a return
     * value, and every implementation must supply it.
     */
    fun moveTo(items: List<EntryUi>, path: String, onError: (String) -> Unit, onOk: () -> Unit)

    fun extract(entry: EntryUi, mode: Archives.ExtractMode)
    fun compress(items: List<EntryUi>, format: Archives.Format)
    fun duplicate(items: List<EntryUi>)

    /** Open [path] in a second app window. */
    fun openInNewWindow(path: String) {}
    /** Show [path] in the other file pane. */
    fun openInOtherPane(path: String) {}
    /** A middle click on [entry]: a folder (or a link to one) opens in the other file pane. */
    fun middleClick(entry: EntryUi) {
        if (entry.folderLike) openInOtherPane(entry.path)
    }
    /** Send [items] to the other file pane. */
    fun toOtherPane(items: List<EntryUi>)
    /** Compares the folder shown with [path]; null ends the comparison. */
    fun compare(path: String?)
    /** Turn side-by-side comparison on or off. */
    fun comparePanes(on: Boolean)

    // Connection
    fun close()
    /**
     * answerCopy defaults to doing nothing, while answerData and answerMove have no default and
     * must be implemented.
     */
    fun answerCopy(choice: CopyChoice) {}
    fun answerData(yes: Boolean)
    /**
     * The choice is nullable, so implementations must accept null as an answer.
     */
    fun answerMove(choice: MoveChoice?)
}
