/*
 * The folders the user picked with the system folder picker (Storage Access Framework), kept as
 * persisted tree grants, and browsed as one file source: "/" lists the picked folders by name and
 * "/Music/a.mp3" is a file inside the picked folder named Music. Reads, writes, folders, renames
 * and deletes go through DocumentFile and the content resolver; transfers run in OnDeviceFiles.
 */
package dev.keel.android.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import dev.keel.core.KeelException
import dev.keel.core.sftp.FileEntry
import dev.keel.core.sftp.FileType
import dev.keel.core.sftp.OnDeviceFiles
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The picked folders of this install, as a [dev.keel.core.sftp.RemoteFiles] source. */
class PickedFolders(private val context: Context) : OnDeviceFiles() {

    /** A picked folder: its display [name] and the [tree] URI the system granted. */
    data class Root(val name: String, val tree: Uri) {
        /** The granted tree URI (the same as [tree]). */
        val uri: Uri get() = tree
    }

    override val description: String get() = "Folders you picked"

    private val resolver get() = context.contentResolver

    /** The picked folders still granted, in the order the system keeps them. */
    fun roots(): List<Root> =
        resolver.persistedUriPermissions
            .filter { it.isReadPermission && DocumentsContract.isTreeUri(it.uri) }
            .map { p ->
                val name = DocumentFile.fromTreeUri(context, p.uri)?.name
                    ?: p.uri.lastPathSegment?.substringAfterLast(':')?.substringAfterLast('/')
                    ?: p.uri.toString()
                Root(name, p.uri)
            }

    /** Keep the read and write grant of a folder the picker returned, so it stays after restarts. */
    fun keep(tree: Uri) {
        resolver.takePersistableUriPermission(
            tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
    }

    /** Give back the grant of a picked folder; the folder itself stays on the phone. */
    fun forget(tree: Uri) {
        resolver.releasePersistableUriPermission(
            tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
    }

    private suspend fun <T> io(block: () -> T) = withContext(Dispatchers.IO) { block() }

    private fun parts(path: String) = path.split('/').filter { it.isNotEmpty() }

    /** The document at [path], or null for "/" and for anything missing. */
    private fun find(path: String): DocumentFile? {
        val parts = parts(path)
        if (parts.isEmpty()) return null
        val root = roots().firstOrNull { it.name == parts[0] } ?: return null
        var doc = DocumentFile.fromTreeUri(context, root.tree) ?: return null
        for (name in parts.drop(1)) doc = doc.findFile(name) ?: return null
        return doc
    }

    private fun need(path: String): DocumentFile =
        find(path) ?: throw KeelException("NOT_FOUND", "${path.substringAfterLast('/')} isn't there any more.")

    private fun parentOf(path: String): DocumentFile {
        val parent = path.trimEnd('/').substringBeforeLast('/')
        if (parts(parent).isEmpty()) {
            throw KeelException("UNSUPPORTED", "Pick a folder with Android's picker to add it here.")
        }
        return need(parent)
    }

    private fun DocumentFile.entry(path: String) = FileEntry(
        name = name ?: path.substringAfterLast('/'),
        path = path,
        type = if (isDirectory) FileType.DIR else if (isFile) FileType.FILE else FileType.OTHER,
        size = if (isDirectory) 0L else length(),
        mtime = lastModified(),
        mode = (if (canRead()) 256 else 0) or (if (canWrite()) 128 else 0),
        modeKnown = false,
    )

    override suspend fun home(): String = "/"

    override suspend fun list(path: String): List<FileEntry> = io {
        if (parts(path).isEmpty()) {
            roots().map { FileEntry(it.name, "/${it.name}", FileType.DIR, 0L, 0L, 384, modeKnown = false) }
        } else {
            val dir = need(path)
            if (!dir.isDirectory) throw KeelException("NOT_FOUND", "$path isn't a folder.")
            val base = path.trimEnd('/')
            dir.listFiles().sortedBy { it.name.orEmpty().lowercase() }.map { it.entry("$base/${it.name}") }
        }
    }

    override suspend fun stat(path: String): FileEntry? = io {
        if (parts(path).isEmpty()) FileEntry("/", "/", FileType.DIR, 0L, 0L, 256, modeKnown = false)
        else find(path)?.entry(path.trimEnd('/'))
    }

    override suspend fun mkdir(path: String) = io {
        val name = path.trimEnd('/').substringAfterLast('/')
        val parent = parentOf(path)
        if (parent.findFile(name) != null) throw KeelException("FAILED", "$name already exists.")
        parent.createDirectory(name) ?: throw KeelException("FAILED", "Couldn't make the folder $name.")
        Unit
    }

    override suspend fun createFile(path: String) = io {
        val name = path.trimEnd('/').substringAfterLast('/')
        val parent = parentOf(path)
        if (parent.findFile(name) != null) throw KeelException("EXISTS", "$name already exists.")
        parent.createFile("application/octet-stream", name) ?: throw KeelException("FAILED", "Couldn't make $name.")
        Unit
    }

    override suspend fun rename(from: String, to: String, overwrite: Boolean) = io {
        val doc = need(from)
        val name = to.trimEnd('/').substringAfterLast('/')
        val fromDir = from.trimEnd('/').substringBeforeLast('/')
        val toDir = to.trimEnd('/').substringBeforeLast('/')
        val target = parentOf(to)
        target.findFile(name)?.let { existing ->
            if (!overwrite) throw KeelException("EXISTS", "$name already exists.")
            // A folder with something in it stays, as in LocalFiles.rename and SftpSession.rename.
            if (existing.isDirectory && existing.listFiles().isNotEmpty()) {
                throw KeelException("FAILED", "Couldn't replace $name: the folder isn't empty.")
            }
            if (!existing.delete()) throw KeelException("FAILED", "Couldn't replace $name.")
        }
        var moved = doc.uri
        if (fromDir != toDir) {
            // Moving between folders: the provider moves the document, then it is renamed below.
            moved = DocumentsContract.moveDocument(resolver, doc.uri, parentOf(from).uri, target.uri)
                ?: throw KeelException("FAILED", "Couldn't move ${doc.name}.")
        }
        val now = DocumentFile.fromSingleUri(context, moved)
        if (now?.name != name) {
            DocumentsContract.renameDocument(resolver, moved, name)
                ?: throw KeelException("FAILED", "Couldn't rename ${doc.name}.")
        }
        Unit
    }

    override suspend fun delete(path: String, recursive: Boolean) = io {
        val doc = find(path) ?: return@io
        if (!recursive && doc.isDirectory && doc.listFiles().isNotEmpty()) {
            throw KeelException("FAILED", "Couldn't delete ${doc.name}: the folder isn't empty.")
        }
        if (!doc.delete()) throw KeelException("FAILED", "Couldn't delete ${doc.name}.")
    }

    override suspend fun chmod(path: String, mode: Int): Nothing =
        throw KeelException("UNSUPPORTED", "Permissions can't be changed in a folder you picked.")

    override fun openIn(path: String): InputStream =
        resolver.openInputStream(need(path).uri) ?: throw KeelException("FAILED", "Couldn't read $path.")

    /** Writes over an existing file of that name (truncated) or creates it. */
    override fun openOut(dir: String, name: String): OutputStream {
        val folder = need(dir)
        val doc = folder.findFile(name)?.takeIf { it.isFile }
            ?: folder.createFile("application/octet-stream", name)
            ?: throw KeelException("FAILED", "Couldn't make $name.")
        return resolver.openOutputStream(doc.uri, "wt") ?: throw KeelException("FAILED", "Couldn't write $name.")
    }
}
