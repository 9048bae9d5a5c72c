/*
 * Uploads each extracted entry to a path built by joining the target with that entry's name; an
 * empty list uploads nothing.
 */
package dev.keel.core.sftp

import java.io.File

internal suspend fun extractEntries(
    entries: List<File>,
    files: RemoteFiles,
    to: String,
    x: File,
    modes: HashMap<String, Int>,
    up: Archives.Staged?,
) {
    entries.forEach { Archives.copyUp(files, it, Archives.join(to, it.name), x, modes, up) }
}
