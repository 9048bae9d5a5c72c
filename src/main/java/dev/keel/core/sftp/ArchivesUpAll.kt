/*
 * Recursive remote removal whose exceptions are caught and returned rather than thrown.
 */
package dev.keel.core.sftp

/** Deletes the remote tree at [to], reporting any failure as a [Result]. */
private suspend fun deleteTree(files: RemoteFiles, to: String) = runCatching {
    files.delete(to, true)
}
