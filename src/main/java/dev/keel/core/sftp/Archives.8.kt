/*
 * Server-side archive work runs over a RemoteFiles handle. place moves an extracted temporary tree
 * to its final path and returns that path. copyDown mirrors a remote tree into a local root,
 * appending a LocalItem for each directory and file so their permission bits and mtimes can be
 * reapplied later. remoteFailed turns a failed command's output into a KeelException. q quotes
 * arguments for shell commands.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import dev.keel.core.ssh.ExecResult
import java.io.File

/**
 * Server-side archive helpers shared by the SFTP and SCP sessions.
 */
object Archives {

    /**
     * How extracted contents land: [HERE] lifts a lone top-level entry straight into the target
     * directory, [FOLDER] always keeps the contents under a folder of their own.
     */
    enum class ExtractMode { HERE, FOLDER }

    /** A locally copied remote entry, with the mode and mtime to restore on it. */
    class LocalItem(
        val rel: String,
        val file: File,
        val dir: Boolean,
        val mode: Int,
        val mtime: Long,
    )

    /**
     * Put an extracted [tmp] tree into [dir] and return its landing path. In [ExtractMode.HERE]
     * a single top-level entry moves up under its own name when that name is free in [dir], and
     * [tmp] is deleted; otherwise [tmp] itself is renamed to a free variant of [base] in [dir].
     */
    private suspend fun place(files: RemoteFiles, tmp: String, dir: String, base: String, mode: ExtractMode): String {
        val entries = files.list(tmp)
        if (mode == ExtractMode.HERE && entries.size == 1) {
            val name = entries[0].name
            if (freeName(files, dir, name) == name) {
                val target = join(dir, name)
                files.rename(join(tmp, name), target)
                // Its only entry has just moved out, so tmp is empty when it is deleted.
                files.delete(tmp)
                return target
            }
        }
        /**
         * Reached in FOLDER mode, for zero or several entries, or when the lone entry's name is
         * taken; the whole tmp tree then moves in one rename.
         */
        val target = join(dir, freeName(files, dir, base))
        files.rename(tmp, target)
        return target
    }

    /** Single-quotes [s] for a POSIX shell. */
    internal fun q(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /** Builds the error for a failed remote command, quoting its last meaningful output line. */
    private fun remoteFailed(what: String, result: ExecResult): KeelException {
        // Splitting on '\r' as well as '\n' breaks carriage-return redraws into separate lines, so
        // progress lines can be dropped one by one.
        val lines = { t: String ->
            t.split('\r', '\n')
                .map { it.trim() }
                .filter { it.isNotBlank() && !PROGRESS_LINE.containsMatchIn(it) }
        }
        // Stdout is used only when stderr has no meaningful line left.
        val last = lines(result.stderr).ifEmpty { lines(result.stdout) }.lastOrNull()
        val detail = when {
            last != null -> ": $last"
            // A null exit code is reported as unfinished; the exit code appears only when neither
            // stream has a usable line.
            result.exitCode == null -> ": it didn't finish"
            else -> " (exit ${result.exitCode})"
        }
        return KeelException("ARCHIVE_FAILED", "$what failed on the server$detail.")
    }

    /**
     * Copy the remote entry [e] at [remote] to `root/rel`, recursing into directories, and record
     * each copied item in [out]. A symlink is followed only at the top level; deeper symlinks and
     * other entry types are skipped.
     */
    private suspend fun copyDown(
        files: RemoteFiles,
        e: FileEntry,
        remote: String,
        root: File,
        rel: String,
        out: MutableList<LocalItem>,
        stage: Staged? = null,
    ) {
        // A rel with no slash marks the top-level entry; its symlink takes the target's type, and
        // an unknown target becomes OTHER and is skipped.
        val type = if (e.type == FileType.SYMLINK && rel.indexOf('/') < 0) {
            e.targetType ?: FileType.OTHER
        } else {
            e.type
        }
        val local = File(root, rel)
        when (type) {
            FileType.DIR -> {
                local.mkdirs()
                // 493 = 0755
                out.add(LocalItem(rel, local, true, if (e.modeKnown) e.mode and 0xfff else 493, e.mtime))
                // The directory counts as one staged item before any of its children.
                stage?.item()
                // Sorting by name fixes the copy order, and each directory's item precedes its
                // children's items in out.
                for (child in files.list(remote).sortedBy { it.name }) {
                    // Names that are empty, ".", "..", or contain a separator are skipped, so no
                    // child lands outside root.
                    if (!isPlainName(child.name)) continue
                    copyDown(files, child, join(remote, child.name), root, rel + "/" + child.name, out, stage)
                }
            }
            FileType.FILE -> {
                local.parentFile?.mkdirs()
                downloadFile(files, remote, local, stage)
                // The file counts as a staged item only after its download returns.
                stage?.item()
                // 420 = 0644
                out.add(LocalItem(rel, local, false, if (e.modeKnown) e.mode and 0xfff else 420, e.mtime))
            }
            else -> return
        }
    }

    /** True when [name] is a single path component that stays inside its parent directory. */
    private fun isPlainName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." && '/' !in name && File.separatorChar !in name

    /**
     * Lines matching this pattern are ignored when remoteFailed picks the detail line.
     */
    private val PROGRESS_LINE: Regex

    internal val COMPRESS: String

    internal val EXTRACT: String

}
