/*
 * Uploads one local file or a whole local folder tree into a remote directory, as a suspend action
 * driven with a byte meter. It first checks the local path and records its name, then walks the
 * tree to total bytes and files, then uploads depth-first. Progress is shared through
 * transfer.state and the meter.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Uploads a local file or folder onto the server. */
internal class UploadTreeAction(
    private val fs: LocalFs,
    private val localPath: String,
    private val transfer: Transfer,
    private val remoteDir: String,
    private val session: SftpSession,
    private val conflict: ConflictPolicy,
) : suspend (SftpSession.Meter) -> Unit {

    override suspend fun invoke(meter: SftpSession.Meter) {
        // A missing local path fails with NOT_FOUND before any progress state changes.
        val entry = fs.stat(localPath) ?: throw KeelException("NOT_FOUND", "$localPath does not exist.")
        transfer.state.update { it.copy(name = entry.name) }
        // Totals are set before uploading so progress has a fixed denominator.
        val (bytes, files) = walkSize(fs, entry)
        transfer.state.update { it.copy(total = bytes, totalFiles = files) }
        uploadEntry(session, fs, conflict, meter, transfer, entry, remoteDir)
    }

    /** Total bytes and file count under [entry]. */
    private suspend fun walkSize(fs: LocalFs, entry: LocalEntry): Pair<Long, Int> {
        // A file counts as one; an empty folder folds to 0 to 0, and a folder with 10- and 20-byte
        // files gives 30 to 2.
        if (!entry.isDirectory) return entry.size to 1
        return fs.list(entry.path).map { walkSize(fs, it) }.fold(0L to 0) { acc, p ->
            (acc.first + p.first) to (acc.second + p.second)
        }
    }

    /** Uploads [entry] into [remoteDir], recursing into folders. */
    private suspend fun uploadEntry(
        session: SftpSession, fs: LocalFs, policy: ConflictPolicy,
        meter: SftpSession.Meter, transfer: Transfer,
        entry: LocalEntry, remoteDir: String,
    ) {
        // Checked at every entry, so a cancelled upload stops between files.
        coroutineContext.ensureActive()
        if (!entry.isDirectory) {
            val remotePath = session.remoteTarget(remoteDir, entry.name, entry.size, policy)
            // A null target means the conflict policy chose to skip this file.
            if (remotePath == null) {
                meter.bytes += entry.size   // skipped — counts as done
                transfer.state.update { it.copy(files = it.files + 1, skipped = it.skipped + 1) }
                return
            }
            session.uploadOne({ fs.openInput(entry.path) }, remotePath, meter)
        } else {
            val newDir = session.join(remoteDir, entry.name)
            // An existing remote folder is merged into; a file in its place fails the upload.
            withContext(Dispatchers.IO) { ensureRemoteDirectory(session, newDir) }
            // Children upload one at a time into the newly created folder.
            for (child in fs.list(entry.path)) uploadEntry(session, fs, policy, meter, transfer, child, newDir)
            return  // folders carry no files; only leaf files bump the count
        }
        transfer.state.update { it.copy(files = it.files + 1) }
    }
}
