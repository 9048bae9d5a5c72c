package dev.keel.android.feature.sftp

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.core.KeelException
import dev.keel.core.sftp.Archives
import dev.keel.core.sftp.FileEntry
import dev.keel.core.sftp.FileType
import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.ssh.SshConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The remote file browser.
 */
class SftpViewModel : ViewModel() {
    private lateinit var container: AppContainer
    private val _state = MutableStateFlow(SftpUiState())
    val state: StateFlow<SftpUiState> = _state

    private var conn: SshConnection? = null
    private var sftp: RemoteFiles? = null
    private var isFtp = false
    private var listJob: Job? = null
    private var raw: List<FileEntry> = emptyList()
    private val history = ArrayList<String>()
    private val ahead = ArrayList<String>()

    private companion object

    /** Result of a long-running operation: the message to show and how to undo it. */
    class Done(val text: String, val undo: UndoOp? = null)

    /**
     * Lists [path]. If that fails and a different [fallback] is given, the
     * fallback is shown instead; a folder that no longer exists is dropped
     * from the navigation history and its parent is shown.
     */
    private fun show(path: String, fallback: String? = null, onShown: () -> Unit = {}) {
        val s = sftp ?: return
        listJob?.cancel()
        _state.update { it.copy(error = null, loading = true) }
        listJob = viewModelScope.launch {
            try {
                raw = s.list(path).filter { it.name != "." && it.name != ".." }
                onShown()
                _state.update { it.copy(path = path, loading = false) }
                publish()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _state.update { it.copy(loading = false) }
                val code = (e as? KeelException)?.code
                val parent = path.trimEnd('/').substringBeforeLast('/').ifEmpty { "/" }
                if (lost(e)) {
                    _state.update {
                        it.copy(
                            error = "The connection to ${it.hostLabel} was lost. Retry to connect again and come back to this folder.",
                            errorCode = "CONNECTION_LOST",
                        )
                    }
                } else if (fallback != null && fallback != path) {
                    container.messenger.show(
                        "Showing your home folder, because the folder the terminal is in couldn't be opened here." +
                            (e.message?.let { " $it" } ?: ""),
                    )
                    show(fallback)
                } else if ((code != "SFTP_NO_SUCH_FILE" && code != "NOT_FOUND") || path == "/" || path == parent) {
                    container.messenger.show(e.message ?: "Couldn't open $path.")
                } else {
                    // Forget the missing folder and everything below it.
                    history.removeAll { it == path || it.startsWith(path.trimEnd('/') + "/") }
                    ahead.removeAll { it == path || it.startsWith(path.trimEnd('/') + "/") }
                    syncBack()
                    container.messenger.show("$path no longer exists. Showing $parent.")
                    show(parent)
                }
            }
        }
    }

    private fun lost(e: Exception): Boolean {
        if ((e as? KeelException)?.code == "CONNECTION_LOST") return true
        if (!isFtp) {
            val conn = this.conn
            if (conn != null && !conn.isConnected) return true
        }
        return false
    }

    /**
     * Double-tap a row. A directory opens. A symlink opens only if its
     * target is a directory; a broken link gets a notice.
     */
    fun openEntry(e: EntryUi) {
        when (e.kind) {
            EntryKind.Dir -> open(e.path)
            EntryKind.Link -> viewModelScope.launch {
                // A failed stat counts as a broken link.
                val target = runCatching { sftp?.stat(e.path) }.getOrNull()
                when {
                    target?.type == FileType.DIR -> open(e.path)
                    target == null -> container.messenger.show(
                        "${e.name} points to ${e.linkTarget ?: "something"}, which isn't there.",
                    )
                }
            }
            else -> Unit
        }
    }

    /**
     * Go to the parent directory. Returns true if it actually moved, false
     * when already at the filesystem root.
     */
    fun up(): Boolean {
        val path = _state.value.path
        if (path.isEmpty() || path == "/") return false
        val parent = path.substringBeforeLast('/').ifEmpty { "/" }
        open(parent)
        return true
    }

    fun refresh() = show(_state.value.path)

    fun toggleHidden() {
        _state.update { it.copy(showHidden = !it.showHidden) }
        container.settings.update { it.copy(sftp = it.sftp.copy(showHidden = _state.value.showHidden)) }
        publish()
    }

    private fun child(name: String) = "${_state.value.path.trimEnd('/')}/$name"

    private fun op(success: String, block: suspend RemoteFiles.() -> Unit) {
        val s = sftp ?: return
        viewModelScope.launch {
            try {
                s.block()
                container.messenger.show(success)
                refresh()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                e.message?.let { container.messenger.show(it) }
            }
        }
    }

    /**
     * Move several selected items into a new folder created in this
     * directory, undoable as one.
     */
    fun newFolderWith(items: List<EntryUi>, name: String) = longOp(null) { s ->
        val folder = child(name.trim())
        s.mkdir(folder)
        // Pair each item's old path with where it actually landed.
        val done = items.map { it.path to Archives.moveInto(s, it.path, folder) }
        // Journal only items that actually moved.
        val moved = done.filter { (from, to) -> from != to }
        val msg = if (moved.size == 1) {
            "Moved ${items[0].name} into ${name.trim()}"
        } else {
            "Moved ${moved.size} items into ${name.trim()}"
        }
        Done(msg, UndoOp.Bundled(folder, moved))
    }

}
