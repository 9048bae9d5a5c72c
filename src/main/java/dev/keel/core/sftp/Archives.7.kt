package dev.keel.core.sftp

import java.io.File

object Archives {

    /**
     * Copies [path] (from [files]) into [destDir] (on [dst]). The entry is staged locally under
     * [tmpRoot]. Returns the new remote path.
     */
    suspend fun copyBetween(files: RemoteFiles, path: String, dst: RemoteFiles, destDir: String, tmpRoot: File): String {
        val name = base(path)
        val entry = files.list(parent(path)).firstOrNull { it.name == name }
            ?: files.stat(path)
            ?: throw fail("$path isn't there any more.")
        val taken = dst.list(destDir).map { it.name }.toHashSet()
        val target = join(destDir, if (name !in taken) name else copyName(dst, destDir, name, entry.isDirectory))

        return withTemp(tmpRoot) { temp ->
            if (entry.isDirectory) {
                val local = File(temp, name).also { it.mkdirs() }
                downloadTree(files, path, local)
                uploadTree(dst, local, target, overwrite = false)
            } else {
                val staged = File(temp, name)
                files.download(path, staged.outputStream())
                staged.inputStream().use { dst.upload(target, it) }
            }
            target
        }
    }

    /**
     * Moves [path] into the directory [destDir], within the same [files]. Moving a folder into
     * itself or one of its own descendants is refused. Returns the new path.
     */
    suspend fun moveInto(files: RemoteFiles, path: String, destDir: String): String {
        val destDirNorm = destDir.trimEnd('/')
        if (parent(path) == destDirNorm.ifEmpty { "/" }) return path  // already there: no-op
        val name = base(path)
        val entry = files.list(parent(path)).firstOrNull { it.name == name }
            ?: throw fail("$path isn't there any more.")
        if (entry.isDirectory && (destDir == path || destDir.startsWith(path.trimEnd('/') + "/")))
            throw fail("A folder can't be moved into itself.")
        val taken = files.list(destDir).map { it.name }.toHashSet()
        val target = join(destDir, if (name !in taken) name else copyName(files, destDir, name, entry.isDirectory))
        files.rename(path, target)
        return target
    }

}
