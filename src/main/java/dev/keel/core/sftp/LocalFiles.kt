/*
 * Implements the on-device file operations over java.io.File, running each blocking call on the IO
 * dispatcher through io and turning failures into KeelException values that carry a code and a
 * user-facing message. Listing and stat both build FileEntry values through entry, which
 * classifies links before following them. Deletes walk folders depth-first without crossing links,
 * and openIn and openOut return raw streams for moving bytes.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [OnDeviceFiles] backed by `java.io.File`, rooted at [root]. Transfers move
 * through the streams [OnDeviceFiles] builds on `openIn` / `openOut`.
 */
class LocalFiles(
    private val root: File,
    override val description: String = "This phone",
) : OnDeviceFiles() {

    private fun denied(path: String) =
        KeelException("NO_ACCESS", "Keel isn't allowed to read $path.")

    /**
     * Symlink status is read without following the link, while isDirectory and isFile do follow
     * it, so a link to a folder gets type SYMLINK and targetType DIR. A link that can't be inspected
     * counts as not a link.
     */
    private fun File.entry(): FileEntry {
        val isLink = runCatching { Files.isSymbolicLink(toPath()) }.getOrDefault(false)
        val isDir = isDirectory
        return FileEntry(
            name = name.ifEmpty { "/" },
            path = path,
            type = when {
                isLink -> FileType.SYMLINK
                isDir -> FileType.DIR
                isFile -> FileType.FILE
                else -> FileType.OTHER
            },
            size = if (isDir) 0L else length(),
            mtime = lastModified(),
            // Owner read / write / execute bits (0400, 0200, 0100).
            mode =
                (if (canRead()) 256 else 0) or
                (if (canWrite()) 128 else 0) or
                (if (canExecute()) 64 else 0),
            // What a link points at: a folder, a file, or nothing (dangling).
            targetType = if (isLink) when {
                isDir -> FileType.DIR
                isFile -> FileType.FILE
                else -> null // dangling
            } else null,
        )
    }

    /**
     * Moves the blocking block onto Dispatchers.IO and suspends the caller until the block returns
     * its value.
     */
    private suspend fun <T> io(block: () -> T) = withContext(Dispatchers.IO) { block() }

    override suspend fun home(): String = root.path

    override suspend fun list(path: String): List<FileEntry> = io {
        val dir = File(path)
        // This check comes first, so a null from listFiles below means the folder exists but can't
        // be read.
        if (!dir.isDirectory) throw KeelException("NOT_FOUND", "$path isn't a folder.")
        val kids = dir.listFiles() ?: throw denied(path)
        // Case-folded name order, folders and files mixed.
        kids.sortedBy { it.name.lowercase() }.map { it.entry() }
    }

    override suspend fun stat(path: String): FileEntry? = io {
        File(path).takeIf { it.exists() }?.entry()
    }

    override suspend fun mkdir(path: String) = io {
        val dir = File(path)
        // mkdir makes only the last segment and returns false both when the folder already exists
        // and when a parent is missing, so exists() picks which message to show.
        if (!dir.mkdir()) {
            throw KeelException(
                "FAILED",
                if (dir.exists()) "${dir.name} already exists." else "Couldn't make the folder ${dir.name}.",
            )
        }
    }

    override suspend fun createFile(path: String) = io {
        val f = File(path)
        if (!f.createNewFile()) throw KeelException("EXISTS", "${f.name} already exists.")
    }

    override suspend fun rename(from: String, to: String, overwrite: Boolean) = io {
        val target = File(to)
        // With overwrite false, any existing target, file or folder, stops the rename before
        // anything is touched.
        if (target.exists() && !overwrite) {
            throw KeelException("EXISTS", "${target.name} already exists.")
        }
        // Move a file aside, and put it back if the rename fails. A folder stays — renameTo fails
        // on a non-empty one and the error says so.
        val aside = if (target.exists() && target.isFile) {
            File(target.absoluteFile.parentFile, ".${target.name}.${System.nanoTime()}.old")
                .takeIf { target.renameTo(it) }
        } else null
        if (!File(from).renameTo(target)) {
            aside?.renameTo(target)
            throw KeelException("FAILED", "Couldn't rename ${File(from).name}.")
        }
        if (aside != null) aside.delete()
    }

    override suspend fun renameOver(from: String, to: String) = io {
        // Returns renameTo's Boolean unchanged, with no exception and no existence check.
        File(from).renameTo(File(to))
    }

    private fun File.isLink(): Boolean =
        runCatching { Files.isSymbolicLink(toPath()) }.getOrDefault(false)

    // A symlink is unlinked, never followed — deleting a folder must not delete
    // what it links to.
    private fun File.deleteTree(): Boolean {
        // isDirectory follows links, so the isLink test keeps a linked folder from being emptied.
        // The walk stops at the first child that won't delete and leaves the rest in place.
        if (isDirectory && !isLink()) {
            for (kid in listFiles() ?: emptyArray()) {
                if (!kid.deleteTree()) return false
            }
        }
        return delete()
    }

    override suspend fun delete(path: String, recursive: Boolean) = io {
        val target = File(path)
        // A missing target makes delete return false but leaves nothing behind, so the call
        // returns quietly. A non-recursive delete of a non-empty folder fails and throws.
        val ok = if (recursive) target.deleteTree() else target.delete()
        // Only a failure that leaves something behind (including a dangling link)
        // is reported.
        if (!ok && (target.exists() || target.isLink())) {
            throw KeelException("FAILED", "Couldn't delete ${target.name}.")
        }
    }

    /**
     * Always throws, whatever the path or mode.
     */
    override suspend fun chmod(path: String, mode: Int): Nothing =
        throw KeelException(
            "UNSUPPORTED",
            "Permissions can't be changed on this phone's shared storage.",
        )

    override suspend fun setTimes(path: String, mtimeMs: Long): Boolean = io {
        File(path).setLastModified(mtimeMs) // false if missing
    }

    override fun openIn(path: String): InputStream = FileInputStream(File(path))

    /**
     * Creates the file, or truncates an existing one, and the caller must close the stream.
     */
    override fun openOut(dir: String, name: String): OutputStream = FileOutputStream(File(dir, name))
}
