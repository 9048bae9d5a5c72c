/*
 * Copies the chosen entries of a remote folder down into a local work folder, packs them into one
 * zip or gzip-compressed tar, and uploads that file to the remote path it returns. Progress runs
 * in three bands: the copy-down, a jump to 0.8 once packing ends, then the upload up to 0.99.
 */
package dev.keel.core.sftp

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds one .tar.gz or .zip at [out] from the named entries of [dir]: each is copied down into
 *  [work], archived there, and the archive is uploaded back. */
internal suspend fun compressArchive(
    work: File, files: RemoteFiles, dir: String,
    names: List<String>, onProgress: ((Float) -> Unit)?,
    outName: String, out: String, format: Archives.Format,
): String {
    val local = ArrayList<Archives.LocalItem>()
    val listed = files.list(dir).associateBy { it.name }
    // Names are looked up in one directory listing, and only a name missing from it costs a
    // separate stat. A name gone from both aborts before anything is copied.
    val chosen = names.map { it to (listed[it] ?: files.stat(Archives.join(dir, it))
        ?: throw Archives.fail("${Archives.join(dir, it)} isn't there any more.")) }
    // One total up front (only when progress is reported), so the copy-down fills 0..0.6.
    val total = if (onProgress != null) chosen.sumOf { (n, e) -> Archives.workIn(files, e, Archives.join(dir, n)) } else 0L
    val stage = Archives.Staged(onProgress, 0f, 0.6f, total)
    // Each entry lands under work/in and appends its items to local, the list the packing step
    // then reads.
    for ((n, e) in chosen) Archives.copyDown(files, e, Archives.join(dir, n), File(work, "in"), n, local, stage)
    val tar = File(work, outName)
    // The archive is built on the IO dispatcher.
    withContext(Dispatchers.IO) {
        if (format == Archives.Format.ZIP) Archives.zipLocal(local, tar)
        else FileOutputStream(tar).use { stream ->
            GZIPOutputStream(BufferedOutputStream(stream, 65536)).use { Archives.tarLocal(local, it) }
        }
    }
    onProgress?.invoke(0.8f)
    // The upload band is sized by the finished archive's length, so it can only be set up after
    // packing.
    val upStage = Archives.Staged(onProgress, 0.8f, 0.99f, tar.length())
    Archives.uploadFile(files, tar, out, upStage)           // the archive uploaded back to remote
    return out
}
