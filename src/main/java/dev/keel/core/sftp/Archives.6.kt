/*
 * Copies a remote entry into a destination folder without replacing anything there, using a remote
 * command when an exec runner is given and otherwise downloading and re-uploading through a local
 * temp file. The source's kind and size, read from its parent listing, later decide whether a
 * failed remote copy can still be accepted.
 */
package dev.keel.core.sftp

import dev.keel.core.ssh.ExecResult
import java.io.File

object Archives {

    /**
     * Copy (not move) a remote entry into [destDir] under a free name, running over [exec]
     * when one is given and otherwise streaming through [tmpRoot]. Returns the new path.
     */
    suspend fun copyInto(
        files: RemoteFiles,
        path: String,
        destDir: String,
        exec: (suspend (String, (Boolean, String) -> Unit) -> ExecResult)?,
        tmpRoot: File,
        onGrowth: ((Long) -> Unit)? = {},
        onPid: (String) -> Unit = {},
    ): String {
        val parent = parent(path)
        val name = base(path)
        val entry = files.list(parent).firstOrNull { it.name == name }
            ?: throw fail("$path isn't there any more.")
        // The trailing slash is trimmed before one is appended, so copying /a/b into /a/b/c is
        // refused but copying it into /a/bc is allowed.
        if (entry.isDirectory && (destDir == path || destDir.startsWith(path.trimEnd('/') + "/")))
            throw fail("A folder can't be copied into itself.")
        val existing = files.list(destDir).mapTo(HashSet()) { it.name }
        // Only a clashing name goes through copyName; any other name is kept as it is.
        val target = join(destDir, if (name in existing) copyName(files, destDir, name, entry.isDirectory) else name)
        if (exec != null) {
            // Growth is watched only for files with a callback; a null onGrowth or a directory
            // runs the copy unwatched.
            val result = if (onGrowth == null || entry.isDirectory) {
                stoppableCp(exec, path, target, files, onPid)
            } else {
                watchGrowth(files, target, onGrowth) {
                    stoppableCp(exec, path, target, files, onPid)
                }
            }
            if (result.exitCode == 0) return target
            // A failed file copy may still have landed whole; accept a target of the source's size.
            if (result.exitCode != 127 && !entry.isDirectory) {
                // A stat that throws counts as no target, so the code falls through to cleanup.
                val remote = runCatching { files.stat(target) }.getOrNull()
                if (remote != null && !remote.isDirectory && remote.size == entry.size) return target
            }
            // Drop any partial target; the source is intact.
            runCatching {
                if (files.stat(target) != null) files.delete(target, true)
            }
            // Only exit 127 skips this error and reaches the streaming path below.
            if (result.exitCode != 127) throw remoteFailed("Copying", result)
        }
        // No remote `cp` (no exec, or exit 127): stream the copy through a temp file.
        return withTemp(tmpRoot) { tmp ->
            files.get(path, tmp)
            files.put(tmp, target)
            target
        }
    }

}
