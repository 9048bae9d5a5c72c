/*
 * Gathers the remote paths of the selected entries and hands them, with the model's exec and
 * archive scratch file, to the shared archive routine, which reports progress as it goes.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.Archives
import dev.keel.core.sftp.RemoteFiles

/**
 * Compresses [items] into one archive of the given [format], using the view model's exec and
 * archive scratch file, and reports progress through [progress]. Returns what [Archives.compress]
 * returns.
 */
internal suspend fun compressOut(
    files: RemoteFiles,
    items: List<EntryUi>,
    format: Archives.Format,
    model: SftpViewModel,
    progress: (Float) -> Unit,
): String {
    // Only the paths are passed on; the entries' names and kinds are not used.
    val paths = items.map { it.path }
    return Archives.compress(
        files,
        paths,
        format,
        model.exec,
        model.archiveTmp,
        progress,
    )
}
