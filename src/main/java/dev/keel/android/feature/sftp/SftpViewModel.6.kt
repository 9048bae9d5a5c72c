/*
 * Keeps the file browser's navigation, sort and undo state, and runs the actions that reach past
 * the current listing. Folder moves go through show, and open records the old path in history only
 * after the new listing is shown. back and forward move paths between history and ahead, and
 * syncBack mirrors both into the state flow. Undoable results pass through remember into a bounded
 * stack, which undoLast pops and reverses inside longOp. share downloads plain files into a
 * per-call cache folder before handing them on, and openOther returns another source's file tree
 * with its own close action.
 */
package dev.keel.android.feature.sftp

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.android.files.DeviceFiles
import dev.keel.android.sessions.OpenTarget
import dev.keel.core.KeelException
import dev.keel.core.KeelResult
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import dev.keel.core.model.resolveHostSettings
import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.sftp.Sink
import dev.keel.core.ssh.ConnectOptions
import dev.keel.core.ssh.ConnectTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

// Part of SftpViewModel. This file holds the code that opens another session for a paste,
// keeps the undo and sort state, and moves between folders. It uses these members declared elsewhere:
//   private fun publish()
//   private fun show(path: String, fallback: String? = null, onShown: () -> Unit = {})
//   private fun longOp(start: String?, block: suspend (RemoteFiles) -> Done)
class SftpViewModel : ViewModel() {
    private lateinit var container: AppContainer
    private lateinit var hostId: String
    private lateinit var host: Host
    private lateinit var prefs: SharedPreferences
    private var sftp: RemoteFiles? = null
    private val _state = MutableStateFlow(SftpUiState())

    /**
     * Paths left behind, most recent last; back pops from the end.
     */
    private val history = arrayListOf<String>()

    /**
     * Paths that forward can return to; open clears it whenever it moves somewhere new.
     */
    private val ahead = arrayListOf<String>()

    /**
     * Newest operation is at the end; remember caps it at UNDO_DEPTH.
     */
    private val undo = ArrayDeque<UndoOp>()

    private companion object {
        const val UNDO_DEPTH = 20
    }

    /**
     * Device ids open locally, saved hosts whose resolved protocol is FTP use the FTP client, and
     * every other host gets an SSH connection with an SFTP channel. The caller must invoke the
     * returned closer. For SFTP the closer closes the channel and then the connection, each inside
     * runCatching so one failure doesn't skip the other.
     */
    private suspend fun openOther(otherId: String): Pair<RemoteFiles, () -> Unit> =
        if (DeviceFiles.isDevice(otherId)) {
            val dev = DeviceFiles.open(container.appContext, otherId)
            dev to { runCatching { dev.close() }; Unit }
        } else {
            // If the host was deleted after the cut or copy, this throws instead of returning.
            val host =
                container.vault.snapshot.value.hosts.firstOrNull { it.id == otherId }
                    ?: throw KeelException(
                        "NO_HOST",
                        "The host the items were cut or copied from no longer exists.",
                    )
            // Group settings are resolved so that a protocol inherited from a group also counts.
            if (resolveHostSettings(host, container.vault.snapshot.value.groups).protocol == Protocol.FTP) {
                val files = container.ftp.open(ConnectTarget.Saved(otherId), ConnectOptions())
                files to { runCatching { files.close() }; Unit }
            } else {
                val connection = container.connector.connect(ConnectTarget.Saved(otherId), ConnectOptions())
                val files = connection.openSftp()
                files to { runCatching { files.close() }; runCatching { connection.close() }; Unit }
            }
        }

    /**
     * A null op means the action has nothing to undo, so it is dropped. With 20 ops stored, adding
     * a 21st evicts the oldest.
     */
    private fun remember(op: UndoOp?) {
        if (op == null) return
        undo.addLast(op)
        while (undo.size > UNDO_DEPTH) undo.removeFirst()
        _state.update { it.copy(lastOperation = op.label) }
    }

    fun undoLast() {
        // The op leaves the stack before its reverse runs, so a failed undo is not retried, and
        // the label switches to the next op at once.
        val op = undo.removeLastOrNull() ?: return
        val remaining = undo.lastOrNull()
        _state.update { it.copy(lastOperation = remaining?.label) }
        longOp(null) {
            // Each branch applies the inverse: rename back, restore from the trash path, move
            // back, or recursively delete the copy.
            when (op) {
                is UndoOp.Renamed -> it.rename(op.to, op.from)
                is UndoOp.Deleted -> it.trash(op.trashPath, op.from)
                is UndoOp.Moved -> it.move(op.at, op.to, op.from)
                is UndoOp.Copied -> it.remove(op.at, recursive = true)
            }
            Done(op)
        }
    }

    fun share(
        context: Context,
        items: List<EntryUi>,
        onReady: (List<File>) -> Unit,
    ) {
        // Without an open session nothing happens, and onReady is never called.
        val files = sftp ?: return
        val ok = items.filter { it.fileLike }
        if (ok.isEmpty()) {
            container.messenger.show("Folders can't be shared. Compress them first, then share the archive.")
            return
        }
        // A mixed selection goes ahead with only the files, after a notice.
        if (ok.size < items.size) {
            container.messenger.show("Sharing the files only: folders can't be shared (compress them first).")
        }
        val root = File(context.cacheDir, "sftp-share").apply {
            // Deletes share folders older than 24 hours (86,400,000 ms) so earlier shares don't
            // pile up in the cache.
            listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60L * 1000 }?.forEach { it.deleteRecursively() }
        }
        val dest =
            File(root, UUID.randomUUID().toString().take(8)).apply {
                mkdirs()
            }
        viewModelScope.launch {
            val out = ArrayList<File>()
            for (item in ok) {
                // A name that would resolve outside dest is skipped without a message.
                val d = shareTarget(dest, item.name) ?: continue
                val r = withContext(Dispatchers.IO) { files.download(item.path, Sink.File(d), null) {} }
                // The first failed download stops the loop and onReady is not called; files
                // already downloaded stay in dest.
                if (r is KeelResult.Failure) {
                    container.messenger.show(r.error.userMessage)
                    return@launch
                }
                out.add(d)
            }
            // Refreshes the folder's time so the 24-hour sweep counts from completion.
            dest.setLastModified(System.currentTimeMillis())
            onReady(out)
        }
    }

    /**
     * Accepts a name only if its canonical path sits directly inside dir. For example, "a.txt"
     * passes, while "../x" or "sub/x" resolve elsewhere and give null.
     */
    private fun shareTarget(dir: File, name: String): File? {
        val base = dir.canonicalFile
        val resolved = File(base, name).canonicalFile
        return if (resolved.parentFile == base) File(dir, name) else null
    }

    /**
     * Returns the new session's id, or null after showing the error.
     */
    fun terminalHere(dir: String): String? =
        try {
            container.sessions.open(OpenTarget.Saved(hostId, dir)).info.id
        } catch (t: Throwable) {
            container.messenger.show(t.message ?: "Couldn't open a terminal.")
            null
        }

    private fun loadSort(): SortOrder {
        // A missing or unknown saved key falls back to Name. Descending then defaults to that
        // key's own default, and folders-first defaults to true.
        val key = prefs.getString("sftp_sort_key", null)?.let { saved -> SortKey.entries.firstOrNull { it.name == saved } } ?: SortKey.Name
        return SortOrder(
            key,
            prefs.getBoolean("sftp_sort_descending", key.defaultDescending),
            prefs.getBoolean("sftp_folders_first", true),
        )
    }

    fun setSort(order: SortOrder) {
        // An equal order returns early, skipping the preferences write and publish.
        if (order == _state.value.sort) return
        _state.update { it.copy(sort = order) }
        prefs.edit()
            .putString("sftp_sort_key", order.key.name)
            .putBoolean("sftp_sort_descending", order.descending)
            .putBoolean("sftp_folders_first", order.foldersFirst)
            .apply()
        publish()
    }

    fun open(path: String) {
        val from = _state.value.path
        // History changes only in onShown, so a show that never completes leaves back and forward
        // untouched. An empty starting path, or reopening the same path, records nothing.
        show(
            path,
            onShown = {
                if (from.isNotEmpty() && from != path) {
                    history.add(from)
                    ahead.clear()
                    syncBack()
                }
            },
        )
    }

    fun back(): Boolean {
        // Returns false when history is empty. Otherwise the current path moves onto ahead so that
        // forward can come back to it.
        val previous = history.removeLastOrNull() ?: return false
        val current = _state.value.path.takeIf { it.isNotEmpty() }
        if (current != null) ahead.add(current)
        syncBack()
        show(previous)
        return true
    }

    fun forward(): Boolean {
        // Mirror of back: pops from ahead and pushes the current path onto history.
        val next = ahead.removeLastOrNull() ?: return false
        val current = _state.value.path.takeIf { it.isNotEmpty() }
        if (current != null) history.add(current)
        syncBack()
        show(next)
        return true
    }

    fun goTo(
        typed: String,
        onError: (String) -> Unit,
        onOk: () -> Unit,
    ) {
        val files = sftp ?: return
        viewModelScope.launch {
            // The server resolves the typed path first, so relative or ".." input lands on its
            // canonical form. Unlike open, this calls show directly, so the jump is not added to
            // history.
            when (val r = files.canonicalise(typed)) {
                is KeelResult.Success -> {
                    show(r.value, onShown = onOk)
                }

                is KeelResult.Failure -> {
                    onError(r.error.userMessage)
                }
            }
        }
    }

    /**
     * Call this after every change to history or ahead so that canBack and canForward stay in
     * step.
     */
    private fun syncBack() {
        _state.update { it.copy(canBack = history.isNotEmpty(), canForward = ahead.isNotEmpty()) }
    }
}
