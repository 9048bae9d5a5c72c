/*
 * Stages a remote archive locally: download into tmp, unpack on the IO dispatcher, upload the
 * unpacked entries, and return the remote path they landed under. Extraction fills the same modes
 * map that the upload later receives.
 */
package dev.keel.core.sftp

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the archive into [tmp], unpacks it there and uploads the entries. In HERE mode a single
 * top-level entry goes straight into [dir] when its name is free there; otherwise a free-named folder
 * is created in [dir] and filled. Progress runs 0..0.40 for the download, 0.55 after unpacking and
 * 0.55..0.99 for the upload.
 */
internal suspend fun extractArchive(
    tmp: File,
    files: RemoteFiles,
    archive: String,
    dir: String,
    mode: Archives.ExtractMode,
    k: Archives.Kind,
    onProgress: ((Float) -> Unit)?,
): String {
    val local = File(tmp, "archive")
    // Without a callback no stat is made, and a missing stat gives a total of 0.
    val pulled = onProgress?.let { files.stat(archive)?.size ?: 0L } ?: 0L
    Archives.downloadFile(files, archive, local, Archives.Staged(onProgress, 0f, .40f, pulled))
    val ex = File(tmp, "x").apply { mkdirs() }
    val failed = HashMap<String, Int>()
    withContext(Dispatchers.IO) { extractLocalStep(local, k, ex, failed) }
    onProgress?.invoke(.55f)
    // Sorting by name fixes the upload order, and an unreadable directory gives no entries.
    val entries = (ex.listFiles() ?: emptyArray()).sortedBy { it.name }
    val uploaded = onProgress?.let { entries.sumOf(Archives::workIn) } ?: 0L
    val push = Archives.Staged(onProgress, .55f, .99f, uploaded)
    // freeName returning the name unchanged means it is free in dir, so the single entry is placed
    // there directly.
    if (mode == Archives.ExtractMode.HERE && entries.size == 1 && Archives.freeName(files, dir, entries[0].name) == entries[0].name) {
        val dest = Archives.join(dir, entries[0].name)
        Archives.upAll(files, dest) { extractFirstEntry(files, entries, dest, ex, failed, push) }
        return dest
    }
    val folder = Archives.join(dir, Archives.freeName(files, dir, k.base))
    files.mkdir(folder)
    Archives.upAll(files, folder) { extractEntries(entries, files, folder, ex, failed, push) }
    return folder
}
