/*
 * Implements the sync folder contract on a plain local directory, running each file operation on
 * the IO dispatcher. list, read and write first confirm that the directory exists and throw
 * SYNC_FOLDER_MISSING if it does not; every name goes through file.
 */
package dev.keel.core.sync

import dev.keel.core.KeelException
import dev.keel.core.vault.FileUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [SyncFolder] over a local directory. File names are restricted to plain
 * names inside that directory.
 */
class LocalDirSyncFolder(private val dir: File) : SyncFolder {

    override val location: String get() = dir.path

    private fun check() {
        if (!dir.isDirectory) {
            throw KeelException(
                "SYNC_FOLDER_MISSING",
                "The sync folder ${dir.path} does not exist. Create it or choose another folder.",
            )
        }
    }

    private fun file(name: String): File {
        // Rejecting separators and dot entries stops a name like ../x from resolving outside dir;
        // a bad name throws IllegalArgumentException.
        require(!name.contains('/') && !name.contains('\\') && name != "." && name != "..") { "bad file name" }
        return File(dir, name)
    }

    override suspend fun list(): List<String> = withContext(Dispatchers.IO) {
        check()
        dir.list()?.toList() ?: emptyList()
    }

    override suspend fun read(name: String): ByteArray? = withContext(Dispatchers.IO) {
        check()
        // A missing entry or a subdirectory yields null rather than an error.
        file(name).takeIf { it.isFile }?.readBytes()
    }

    override suspend fun write(name: String, data: ByteArray) {
        withContext(Dispatchers.IO) {
            check()
            FileUtil.atomicWrite(file(name), data)
        }
    }

    override suspend fun delete(name: String) {
        withContext(Dispatchers.IO) {
            // The boolean result of delete is ignored, so deleting an absent file does nothing.
            file(name).delete()
        }
    }
}
