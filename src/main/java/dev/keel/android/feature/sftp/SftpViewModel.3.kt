/*
 * Drives a file browser over one of three backends: device storage, an FTP host, or SFTP over SSH.
 * connect picks the backend, stores its client in sftp and fills the shared state flow. Listings
 * are kept in raw, and publish turns raw plus any staged comparison folder into the entries the UI
 * shows. Starred paths live in SharedPreferences under a per-host key and are copied into the
 * state whenever they are saved. compareFolder does nothing until connect has set sftp, because it
 * returns early while sftp is null.
 */
package dev.keel.android.feature.sftp

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.android.files.DeviceFiles
import dev.keel.android.prompts.PromptContext
import dev.keel.core.KeelException
import dev.keel.core.model.Host
import dev.keel.core.sftp.FileEntry
import dev.keel.core.sftp.FileType
import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.ssh.ConnectOptions
import dev.keel.core.ssh.ConnectTarget
import dev.keel.core.ssh.SshConnection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SftpViewModel(
    private val container: AppContainer,
    private val startPath: String?,
    private val sessionId: String?,
    private val host: Host?,
    private val device: Boolean,
    private val prefs: SharedPreferences,
) : ViewModel() {
    /**
     * Label and entries of the second folder being diffed against. When this is null, publish sets
     * the compare summary to null.
     */
    private var compareOther: Pair<String, List<EntryUi>>? = null
    private var conn: SshConnection? = null
    private var sftp: RemoteFiles? = null
    val _state = MutableStateFlow(SftpUiState())
    val state: StateFlow<SftpUiState> = _state

    /**
     * True only when connect opened conn itself, so a connection borrowed from a running session
     * is never closed here.
     */
    private var ownsConn = false
    private val isFtp: Boolean = host?.kind == Host.Kind.FTP
    private var raw: List<FileEntry> = emptyList()
    private val starKey = "starred:$hostId"

    private companion object

    fun connect() {
        _state.update { it.copy(connecting = true, error = null, errorCode = null) }
        // Close the link from a previous attempt before opening a new one.
        runCatching { sftp?.close() }
        if (ownsConn) runCatching { conn?.close() }
        sftp = null
        conn = null
        val qualifier = host?.label ?: "Files"
        viewModelScope.launch(PromptContext(qualifier)) {
            try {
                val client = when {
                    device -> DeviceFiles.open(container.appContext, hostId)
                    isFtp -> container.ftp.open(ConnectTarget.Saved(hostId), ConnectOptions())
                    else -> {
                        // Reuse the session's SSH connection when there is one.
                        val shared = sessionId?.let { container.sessions.sshConnection(it) }
                        val c = shared ?: container.connector.connect(ConnectTarget.Saved(hostId), ConnectOptions())
                        conn = c
                        ownsConn = shared == null
                        c.openSftp()
                    }
                }
                sftp = client
                // If home() fails or returns null, listing starts from the root instead.
                val home = runCatching { client.home() }.getOrNull() ?: "/"
                _state.update { it.copy(title = if (isFtp) client.description else null, encrypted = client.encrypted, connecting = false, home = home) }
                when {
                    // A non-empty path means an earlier connect already browsed somewhere, so a
                    // reconnect returns there rather than to startPath or home.
                    _state.value.path.isNotEmpty() -> show(_state.value.path)
                    startPath != null && startPath != home -> show(startPath, home)
                    else -> show(home)
                }
            } catch (e: Exception) {
                // Any failure, including one from the client factories, ends the connecting state.
                // errorCode is set only when the failure is a KeelException.
                _state.update {
                    it.copy(
                        connecting = false,
                        error = e.message ?: "Couldn't open files on this host.",
                        errorCode = (e as? KeelException)?.code,
                    )
                }
            }
        }
    }

    private fun map(e: FileEntry): EntryUi = EntryUi(
        e.name, e.path,
        when (e.type) {
            FileType.DIR -> EntryKind.Dir
            FileType.FILE -> EntryKind.File
            FileType.SYMLINK -> EntryKind.Link
            else -> EntryKind.Other
        },
        e.size, e.mtime, e.mode,
        e.linkTarget,
        navigable = e.type == FileType.SYMLINK && e.targetType == FileType.DIR,
        openable = e.type == FileType.SYMLINK && e.targetType == FileType.FILE,
        owner = e.owner, group = e.group, ownerName = e.ownerName, groupName = e.groupName,
        modeKnown = e.modeKnown,
    )

    private fun publish() {
        val s = _state.value
        // Dot-files are dropped unless showHidden is on. The same filter is applied to the
        // comparison side, so hidden names never appear as present only in the other folder.
        val visible = raw.filter { s.showHidden || !it.name.startsWith(".") }
        var own = sortEntries(visible.map(::map), s.sort)
        val compare = compareOther
        val compareUi = if (compare != null) {
            val other = compare.second.filter { s.showHidden || !it.name.startsWith(".") }
            val states = compareFolders(own, other, if (isFtp) 60_000L else 2_000L)
            val marked = own.map { it.copy(compare = states[it.name]) }
            own = marked
            val ownNames = marked.mapTo(HashSet()) { it.name }
            // Names found only in the other folder, sorted; for example, own [a, b] and other [b,
            // c] give [c].
            val only = other.map { it.name }.filter { it !in ownNames }.sorted()
            CompareUi(compare.first, compareSummary(states), only)
        } else null
        _state.update { it.copy(entries = own, compare = compareUi) }
    }

    // Stage a second folder to diff the current one against. Does not move the
    // path, and the summary carries the label of the folder the marks are
    // measured against.
    fun compareWith(label: String, entries: List<EntryUi>) {
        compareOther = label to entries
        publish()
    }

    fun compareFolder(path: String) {
        val folder = sftp ?: return
        viewModelScope.launch {
            // A failed listing is dropped without a message, which leaves any earlier comparison
            // in place.
            runCatching { folder.list(path) }
                .onSuccess { compareWith(path, it.map(::map)) }
        }
    }

    // Starred paths, kept as an ordered list stored as one joined string, since a
    // `StringSet` has no order. The older StringSet key is read as the starting
    // order and removed on the next save.
    private fun loadStars(): List<String> {
        // The ordered key wins when present. Splitting on newline and dropping empties makes an
        // empty joined string read back as an empty list.
        prefs.getString("$starKey:order", null)?.let { return it.split('\n').filter(String::isNotEmpty) }
        return prefs.getStringSet(starKey, emptySet())?.sorted().orEmpty()
    }

    private fun saveStars(paths: List<String>) {
        prefs.edit()
            .putString("$starKey:order", paths.joinToString("\n"))
            .remove(starKey)                  // carry it forward; don't keep two sources of truth
            .apply()
        // Callers see the new order at once, without waiting for apply to finish writing.
        _state.update { it.copy(stars = paths) }
    }

    // Move one starred path to position `to`.
    fun moveStar(path: String, to: Int) {
        val order = loadStars().toMutableList()
        val from = order.indexOf(path)
        if (from < 0) return
        order.removeAt(from)
        // The target index counts positions after the path is removed and is clamped to the list.
        // For example, in [a, b, c], moving a to 5 removes a to give [b, c], clamps 5 to 2 and
        // saves [b, c, a].
        val dest = to.coerceIn(0, order.size)
        // Landing back at the original index would give the same order, so nothing is saved.
        if (dest == from) return
        order.add(dest, path)
        saveStars(order)
    }

}
