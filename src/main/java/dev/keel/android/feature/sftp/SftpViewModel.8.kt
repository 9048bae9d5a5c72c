package dev.keel.android.feature.sftp

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.di.AppContainer
import dev.keel.core.sftp.Archives
import dev.keel.core.sftp.BatchRename
import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.ssh.ExecResult
import dev.keel.core.ssh.SshConnection
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SftpViewModel(
    private val container: AppContainer,
    val hostId: String,
    private val device: Boolean,
    private val isFtp: Boolean,
) : ViewModel() {

    private var conn: SshConnection? = null
    private var sftp: RemoteFiles? = null
    private var working: Job? = null

    private val _state = MutableStateFlow(SftpUiState())

    /** What an operation reports when it's done, and how to undo it, if it can be undone. */
    class Done(val text: String, val undo: UndoOp? = null)

    /** Names of the folders in [dir]. An empty list if it can't be read. */
    suspend fun folders(dir: String): List<String> = runCatching {
        sftp?.list(dir).orEmpty().filter { it.isDirectory }.map { it.name }
    }.getOrDefault(emptyList())

    // ─── Serving a folder to this phone, to read in a browser ─────────

    /** Serves [path] to this phone's own browser. Does nothing unless this is a device. */
    fun serve(path: String) {
        if (!device) return
        viewModelScope.launch {
            try {
                val served = container.served.serve(hostId, path)
                val name = path.trimEnd(*charArrayOf()).substringAfterLast('/').ifEmpty { "/" }
                container.messenger.show(
                    "Serving $name${served.url}. Only this phone can open it, to read. " +
                        "Hidden files aren't served.",
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                container.messenger.show("Couldn't serve it: ${e.message ?: "the folder couldn't be read."}")
            }
        }
    }

    /** Stops serving [path]. */
    fun stopServing(path: String) {
        container.served.stop(hostId, path)
        val name = path.trimEnd(*charArrayOf()).substringAfterLast('/').ifEmpty { "/" }
        container.messenger.show("Stopped serving $name.")
    }

    // ─── File operations ──────────────────────────────────────────────

    /** Makes an empty folder called [name], in the folder you're looking at. */
    fun mkdir(name: String) =
        longOp(null) { files ->
            val target = child(name.trim())
            files.mkdir(target)
            Done("Folder created", UndoOp.Created(listOf(target), "Undo new folder"))
        }

    /** Renames [e] to [newName]. */
    fun rename(e: EntryUi, newName: String) = longOp(null) { files -> files.renameEntry(e, newName) }

    /** A batch rename: each pair is the item and the name it should end up with. */
    fun renameMany(renames: List<Pair<EntryUi, String>>) =
        longOp(null) { files ->
            val moved = BatchRename.run(files, _state.value.path, renames.map { it.first.name to it.second })
            if (moved.isEmpty()) return@longOp Done("Nothing to rename")
            val changed = renames.count { (e, name) -> e.name != name.trim() }
            Done("Renamed $changed items", UndoOp.Moved(moved, "Undo rename"))
        }

    /** Deletes [e]. */
    fun delete(e: EntryUi) = op("Deleted") { files -> files.deleteEntry(e) }

    /** Sets [e]'s permissions to [mode]. */
    fun chmod(e: EntryUi, mode: Int) = op("Permissions changed") { files -> files.chmodEntry(e, mode) }

    // ─── Compression ──────────────────────────────────────────────────

    /** Whether the remote can run shell commands, and how. */
    private val exec: (suspend (String, (Boolean, String) -> Unit) -> ExecResult)?
        get() = if (isFtp) null else conn?.let { c ->
            { command, onOutput -> c.execStreaming(command, onOutput) }
        }

    /** Local scratch folder for archives. */
    private val archiveTmp: File
        get() = File(container.appContext.cacheDir, "archives")

    fun compress(items: List<EntryUi>, format: Archives.Format) =
        longOp(null) { files ->
            val made = withWorking("Compressing ${what(items)}") {
                archiveTmp.mkdirs()
                Archives.compress(exec!!, items, _state.value.path, format, archiveTmp) { _, out -> out }
            }
            Done("Made ${made.substringAfterLast('/')}", UndoOp.Created(listOf(made), "Undo compress"))
        }

    fun extract(e: EntryUi, mode: Archives.ExtractMode) =
        longOp(null) { files ->
            val made = withWorking("Extracting ${e.name}") {
                archiveTmp.mkdirs()
                Archives.extract(exec!!, e, mode, _state.value.path, archiveTmp) { _, out -> out }
            }
            Done("Made ${made.substringAfterLast('/')}", UndoOp.Created(listOf(made), "Undo extract"))
        }

    // ─── Stopping a job ───────────────────────────────────────────────

    /** An operation on the remote files that can be stopped. */
    private fun longOp(start: String?, block: suspend (RemoteFiles) -> Done) {
        val files = sftp ?: return
        if (start != null) container.messenger.show(start)
        working = viewModelScope.launch { files.runLongOp(block) }
    }

    /** The remote process the stop button kills, if there is one. */
    @Volatile private var cpPid: String? = null
    @Volatile private var stopped = false

    /** Stops whatever is running. */
    fun stopWorking() {
        val job = working ?: return
        stopped = true
        val pid = cpPid
        val run = exec
        if (pid != null && run != null) viewModelScope.launch { run.stopRemote(pid) }
        job.cancel()
        _state.update { it.copy(working = null) }
    }

    /** A name for [items]: the name, or how many. */
    private fun what(items: List<EntryUi>) =
        if (items.size == 1) items.first().name else "${items.size} items"

    private companion object
}
