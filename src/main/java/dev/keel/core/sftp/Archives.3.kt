/*
 * Builds an archive of remote items that all sit in one folder. It first tries a shell script on
 * the host, and otherwise downloads the items, archives them in a local temp directory and uploads
 * the result. Either way the archive is written into that same folder, and its full remote path is
 * returned.
 */
package dev.keel.core.sftp

import dev.keel.core.ssh.ExecResult
import java.io.File
import java.util.zip.ZipOutputStream

object Archives {

    /**
     * Script text run through sh -c, with the folder, the target path, the extension, the progress
     * flag and the item names as positional arguments.
     */
    private val COMPRESS: String

    enum class ExtractMode { HERE, FOLDER }

    /** Archive formats and their file extensions. */
    enum class Format(val ext: String) { ZIP("zip"), TAR_GZ("tar.gz") }

    /** When `exec` is non-null the archive is built on the remote host by the
     *  COMPRESS script. If `exec` is null, or the host lacks the tools, the
     *  archive is built locally under `tmpRoot` and uploaded. */
    suspend fun compress(
        files: RemoteFiles, paths: List<String>, format: Format,
        exec: (suspend (command: String, onStdout: ((Boolean, String) -> Unit)?) -> ExecResult)?,
        tmpRoot: File, onProgress: ((Float) -> Unit)?,
    ): String {
        if (paths.isEmpty()) throw fail("Nothing to compress.")
        val parent = parent(paths[0])
        // Every path must share the first path's parent, so /a/x with /b/y throws.
        paths.forEach { if (parent(it) != parent) throw fail("Compress items from one folder at a time.") }
        val names = paths.map { base(it) }
        val target = freeName(files, parent, nameFor(names, base(parent), format))
        val targetPath = join(parent, target)

        if (exec != null) {
            // The fourth script argument asks for progress output.
            val wantPct = onProgress != null
            // Every argument goes through q, and each name is passed relative to the folder with a
            // ./ prefix.
            val cmd = "sh -c ${q(COMPRESS)} sh " +
                (listOf(parent, targetPath, format.ext, if (wantPct) "1" else "") + names.map { "./" + it })
                    .joinToString(" ") { q(it) }
            val result = exec(cmd, onProgress?.let { ProgressReader(it) })
            if (result.exitCode == 0) return targetPath
            // The partial archive is deleted, with errors ignored, before either falling back or
            // throwing.
            runCatching { files.delete(targetPath) }
            // KEEL-NO-TOOL: the host cannot build the archive -- build it locally below.
            if (!result.stdout.contains("KEEL-NO-TOOL")) throw remoteFailed("Compressing", result)
        }

        // Client-side build: download the items, archive locally, upload the result.
        return withTemp(tmpRoot) { dir ->
            when (format) {
                Format.ZIP -> {
                    val zip = File(dir, "a.zip")
                    ZipOutputStream(zip.outputStream()).use { out ->
                        for (name in names) downloadEntries(files, join(parent, name), name, out)
                    }
                    // The ZIP upload reports no progress, while the tar.gz upload passes
                    // onProgress through.
                    files.upload(zip, targetPath, resume = false, onProgress = null)
                }
                Format.TAR_GZ -> {
                    val remoteTar = join(parent, target)
                    // Build to a local file, then upload.
                    val tarFile = File(dir, "a.tar.gz")
                    tarGz(files, parent, names, tarFile)
                    files.upload(tarFile, remoteTar, resume = false, onProgress = onProgress)
                }
            }
            targetPath
        }
    }
}
