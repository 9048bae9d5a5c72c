/*
 * Keeps a registry of folders served from this device, mapping each folder-and-root pair to a
 * running server and a callback that closes its files, and mirrors the served entries into a state
 * flow for observers. serve checks the registry under a lock, opens the files and starts the
 * server outside it, then records the entry; stop removes the entry under the lock before shutting
 * anything down.
 */
package dev.keel.android.service

import android.content.Context
import dev.keel.android.files.DeviceFiles
import dev.keel.core.serve.FolderServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Folders on this device that are being served, tracked so they can be listed and stopped.
 * Each running entry holds its server together with a callback that closes the folder's files.
 * Opening and starting happen on IO.
 */
class ServedFolders(private val context: Context) {

    data class Served(
        val where: String,
        val root: String,
        val url: String,
    )

    /**
     * Keyed by key() and guarded by synchronizing on the map itself, because serve runs on IO
     * threads while stop can be called from any thread.
     */
    private val running = HashMap<String, Pair<FolderServer, () -> Unit>>()
    private val _list = MutableStateFlow<List<Served>>(emptyList())
    val list: StateFlow<List<Served>> = _list.asStateFlow()

    /**
     * The NUL separator keeps pairs distinct that plain concatenation would merge, such as "a"
     * with "bc" and "ab" with "c".
     */
    private fun key(where: String, root: String): String = "$where\u0000$root"

    /**
     * Open the folder, start a server on it, and return what it serves; reuses the running server if
     * this folder is already served here. If the server fails to start, the files are closed and the
     * error propagates unchanged.
     */
    suspend fun serve(where: String, root: String): Served = withContext(Dispatchers.IO) {
        require(DeviceFiles.isDevice(where)) { "Only folders on this phone can be served." }
        synchronized(running) { running[key(where, root)] }
            ?.let { return@withContext Served(where, it.first.root, it.first.url) }
        val files = DeviceFiles.open(context, where)
        val server = try {
            FolderServer(files, root).start()
        } catch (e: Exception) {
            // A failure while closing is swallowed, so the start error is the one that gets
            // rethrown.
            runCatching { files.close() }
            throw e
        }
        val entry: Pair<FolderServer, () -> Unit> = server to { runCatching { files.close() } }
        val kept = synchronized(running) { running.getOrPut(key(where, root)) { entry } }
        if (kept !== entry) {
            // Another call recorded this pair first, so this server and its files are released.
            server.stop()
            runCatching { files.close() }
            return@withContext Served(where, kept.first.root, kept.first.url)
        }
        Served(where, server.root, server.url).also { served ->
            _list.update { list -> list + served }
        }
    }

    /** Stop one served folder and close its files. Does nothing if it isn't served. */
    fun stop(where: String, root: String) {
        // Removing under the lock first means a repeated stop for the same pair finds nothing and
        // returns, so each server is stopped and its files closed at most once.
        val (server, close) = synchronized(running) { running.remove(key(where, root)) } ?: return
        server.stop()
        close()
        // Matches on server.root, which is the root value stored in Served when the entry was
        // added.
        _list.update { list ->
            list.filterNot { it.where == where && it.root == server.root }
        }
    }

    /** Stop every served folder. */
    fun stopAll() {
        // Iterates the list value read at this moment, so the flow updates made by stop don't
        // change the list being looped over.
        for (served in _list.value) stop(served.where, served.root)
    }
}
