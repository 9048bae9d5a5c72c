/*
 * Uploads only the first extracted entry, straight to the target path; an empty entries list
 * throws IndexOutOfBoundsException.
 */
package dev.keel.core.sftp

import java.io.File

internal suspend fun extractFirstEntry(
    files: RemoteFiles,
    entries: List<File>,
    to: String,
    x: File,
    modes: HashMap<String, Int>,
    up: Archives.Staged?,
) {
    Archives.copyUp(files, entries[0], to, x, modes, up)
}
