/*
 * Implements LocalFs over java.io.File, turning each file into a LocalEntry. Listing, lookup,
 * directory creation, streams and recursive deletion each map directly onto a JVM file call.
 */
package dev.keel.core.sftp

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** [LocalFs] backed by the JVM file API. */
class JavaLocalFs : LocalFs {

    /**
     * Size is zero for directories and for anything else that is not a regular file.
     */
    private fun entry(f: File) = LocalEntry(
        name = f.name,
        path = f.path,
        isDirectory = f.isDirectory,
        size = if (f.isFile) f.length() else 0L,
    )

    /**
     * Returns null when nothing exists at the path, rather than throwing.
     */
    override suspend fun stat(path: String): LocalEntry? {
        val f = File(path)
        return if (f.exists()) entry(f) else null
    }

    /**
     * listFiles gives null for a missing path or a non-directory, which becomes an empty list.
     * Entries are sorted by name.
     */
    override suspend fun list(dir: String): List<LocalEntry> =
        (File(dir).listFiles() ?: emptyArray())
            .sortedBy { it.name }
            .map { entry(it) }

    override suspend fun find(dir: String, name: String): LocalEntry? {
        val f = File(dir, name)
        return if (f.exists()) entry(f) else null
    }

    /**
     * mkdirs also creates missing parents. The path is returned whether or not the directory
     * already existed.
     */
    override suspend fun mkdir(dir: String, name: String): String {
        val f = File(dir, name)
        if (!f.mkdirs() && !f.isDirectory) throw IOException("Could not create directory ${f.path}")
        return f.path
    }

    override fun openInput(path: String): InputStream = FileInputStream(path)
    override fun openOutput(dir: String, name: String): OutputStream = FileOutputStream(File(dir, name))

    /**
     * Removes a directory together with all of its contents, or a single file.
     */
    override suspend fun delete(path: String) {
        if (!File(path).deleteRecursively()) throw IOException("Could not delete $path")
    }
}
