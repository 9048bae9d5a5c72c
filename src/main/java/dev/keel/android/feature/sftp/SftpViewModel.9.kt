/*
 * Backs an SFTP file-browser screen. It holds a remote-files session and its SSH connection, and
 * publishes everything the screen shows through a single state flow. Bulk actions go through
 * longOp. Single downloads create Transfer objects, and track feeds their progress into the
 * transfers list of that state. withWorking shows a busy indicator for as long as a suspend block
 * runs. Both disconnect and onCleared close the session, but they close the connection only when
 * ownsConn is set.
 */
package dev.keel.android.feature.sftp

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.keel.android.KeelApp
import dev.keel.android.di.AppContainer
import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.sftp.Transfer
import dev.keel.core.sftp.TransferProgress
import dev.keel.core.sftp.TransferSink
import dev.keel.core.sftp.TransferState
import dev.keel.core.ssh.SshConnection
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SftpViewModel : ViewModel() {
    private val c: AppContainer = KeelApp.get().container
    private val prefs: SharedPreferences = c.prefs
    private val _state = MutableStateFlow(SftpUiState())
    private var sftp: RemoteFiles? = null
    private var conn: SshConnection? = null
    private var listJob: Job? = null
    /**
     * When true, disconnect and onCleared also close conn; otherwise only the sftp session is
     * closed and conn stays open.
     */
    private var ownsConn: Boolean = false

    /** Transfers started from this screen, by id. */
    private val transfers = HashMap<String, Transfer>()

    private val undo: ArrayDeque<UndoOp> = ArrayDeque()

    private val prefsListener: SharedPreferences.OnSharedPreferenceChangeListener

    /**
     * Sets the working state before running work and hands it a progress callback that takes a
     * fraction from 0 to 1; the finally block clears working whether work returns or throws.
     */
    private suspend fun <T> withWorking(
        text: String,
        canStop: Boolean = false,
        work: suspend ((Float) -> Unit) -> T,
    ): T {
        _state.update { it.copy(working = Working(text, null, null, canStop)) }
        // Starting at 0 means the first progress call always publishes; a later call that comes
        // 400 ms after the last publish is dropped.
        var lastUpdate = 0L
        try {
            return work { fraction ->
                val now = System.currentTimeMillis()
                // Progress is published at most once a second.
                if (now - lastUpdate >= 1000L) {
                    lastUpdate = now
                    _state.update {
                        // For example, a fraction of 0.257 gives 25.7, which is truncated to
                        // "25%".
                        it.copy(working = Working(text, "${(100f * fraction).toInt()}%", fraction, canStop))
                    }
                }
            }
        } finally {
            _state.update { it.copy(working = null) }
        }
    }

    class Done(val text: String, val undo: UndoOp? = null)

    class SyncEnd(val files: RemoteFiles, val path: String, val ftp: Boolean, val where: String)

    fun duplicate(items: List<EntryUi>) = longOp("Copying ${what(items)}…") {
        duplicateItems(items)
    }

    fun deleteAll(items: List<EntryUi>) = longOp("Deleting ${what(items)}…") {
        deleteItems(items)
    }

    fun downloadAll(context: Context, items: List<EntryUi>, tree: Uri) {
        val sftp = sftp ?: return
        viewModelScope.launch { downloadAllItems(sftp, items, context, tree) }
    }

    fun chmodAll(items: List<EntryUi>, mode: Int) = longOp("Changing permissions of ${what(items)}…") {
        chmodItems(items, mode)
    }

    fun download(context: Context, e: EntryUi, uri: Uri) {
        val sftp = sftp ?: return
        val sink = object : TransferSink {
            override fun open() = context.contentResolver.openOutputStream(uri)
                ?: error("Couldn't open the destination")
        }
        // outgoing = false marks this entry as a download in the transfers list.
        track(sftp.download(e.path, sink), outgoing = false)
    }

    fun downloadForOpen(context: Context, e: EntryUi, onReady: (File) -> Unit) {
        val sftp = sftp ?: return
        val dir = File(context.cacheDir, "sftp-open").apply { mkdirs() }
        val dest = dir.openWithFile(e.name)
        val sink = object : TransferSink {
            override fun open() = dest.outputStream()
        }
        val t = sftp.download(e.path, sink)
        track(t, outgoing = false)
        // onReady receives the cached file only when the outcome succeeds; on failure the partly
        // written file is deleted.
        viewModelScope.launch {
            t.outcome.await().onSuccess { onReady(dest) }
                .onFailure { dest.delete() }
        }
    }

    fun upload(context: Context, uri: Uri) {
        val sftp = sftp ?: return
        viewModelScope.launch {
            val name = context.contentResolver.displayName(uri)
            val size = context.contentResolver.size(uri)
            // An empty file is refused with a toast before any transfer starts.
            if (size == 0L) {
                toast("That file is empty")
                return@launch
            }
            val dest = join(_state.value.path, name)
            val source = RemoteFiles.Source(name, {
                context.contentResolver.openInputStream(uri)
                    ?: error("Couldn't read the selected file")
            }, { size })
            val job = uploadSource(sftp, source, dest) { phase ->
                val label = phase.phaseLabel(name, uploading = "Uploading")
                // Each phase the upload reports is turned into a label and passed to amendWorking.
                amendWorking(label)
            }
            // On success pub runs and then load refreshes the listing; on failure only a toast
            // with the error is shown.
            job.fold({ (pub, _) ->
                toast("Uploaded $name")
                pub()
                load()
            }, { e ->
                toast(errorMessage(e, "Couldn't upload $name"))
            })
        }
    }

    private fun track(t: Transfer, outgoing: Boolean) {
        // Storing the transfer by id lets cancel(id) reach it; the app-wide registry also gets a
        // callback that cancels it.
        transfers[t.id] = t
        c.transfers.started(t.id) { t.cancel() }
        viewModelScope.launch {
            // The collection runs in viewModelScope, so it stops when the view model is cleared.
            t.updates.collect { p -> updateTransfer(p, outgoing) }
        }
    }

    /**
     * Maps a progress snapshot to a TransferUi entry; an ERROR state with no message becomes
     * "Transfer failed".
     */
    private fun updateTransfer(p: TransferProgress, outgoing: Boolean) {
        val ui = TransferUi(
            id = p.id, name = p.name, outgoing = outgoing,
            bytes = p.bytes, total = p.total,
            done = p.state == TransferState.DONE,
            failed = if (p.state == TransferState.ERROR) p.message ?: "Transfer failed"
            else null,
            cancelled = p.state == TransferState.CANCELLED,
            rateBytesPerSec = p.rateBytesPerSec,
        )
        // Any older entry with the same id is replaced and the list is re-sorted by id, so each
        // transfer appears once and keeps its position across updates.
        _state.update { s -> s.copy(transfers = (s.transfers.filterNot { it.id == ui.id } + ui).sortedBy { it.id }) }
    }

    fun cancel(id: String) {
        // An unknown id is ignored.
        transfers[id]?.cancel()
    }

    fun clearFinished() {
        // Keeps only entries still running; the transfers map itself is left unchanged.
        _state.update { s -> s.copy(transfers = s.transfers.filterNot { it.done || it.failed != null || it.cancelled }) }
    }

    fun disconnect() {
        // The listing job is cancelled first, and runCatching swallows close errors, so both
        // references are always nulled.
        listJob?.cancel()
        runCatching { sftp?.close() }
        if (ownsConn) runCatching { conn?.close() }
        sftp = null
        conn = null
    }

    override fun onCleared() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        // The registry is told that every tracked id has ended before each transfer is cancelled,
        // and a failing cancel does not stop the rest.
        c.transfers.endedAll(transfers.keys)
        transfers.values.forEach { runCatching { it.cancel() } }
        runCatching { sftp?.close() }
        if (ownsConn) runCatching { conn?.close() }
    }

    private companion object
}
