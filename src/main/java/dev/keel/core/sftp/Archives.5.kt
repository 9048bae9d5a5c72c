/*
 * Duplicates a remote entry beside itself by taking the source's parent directory and handing the
 * copy, with the exec callback and local temp root, to copyInto.
 */
package dev.keel.core.sftp

import dev.keel.core.ssh.ExecResult
import java.io.File

object Archives {
    // ─── duplicate ────────────────────────────────────────────────────────────

    /**
     * Copies [path] into its own parent directory via [copyInto].
     */
    suspend fun duplicate(
        files: RemoteFiles, path: String,
        exec: suspend (String, (Boolean, String) -> Unit) -> ExecResult,
        tmpRoot: File,
    ): String {
        val dir = parent(path)  // same dir as source
        // The result of copyInto is returned unchanged.
        return copyInto(files, path, dir, exec, tmpRoot)
    }

}
