/*
 * A missing path is skipped as success, and thrown errors become a failed Result.
 */
package dev.keel.core.sftp

/** Deletes the remote [to] recursively if it exists, reporting any failure as a [Result]. */
private suspend fun deleteIfExists(files: RemoteFiles, to: String) = runCatching {
    if (files.stat(to) != null) files.delete(to, true)
}
