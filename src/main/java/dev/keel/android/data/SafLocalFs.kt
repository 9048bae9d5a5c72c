/*
 * Adapts a Storage Access Framework document tree to the LocalFs interface, using each document's
 * URI string as its path. Every DocumentFile handed out through entry is cached in docs, and doc
 * resolves paths only from that cache. A path is therefore usable only after this instance has
 * produced it through rootPath, list, find, mkdir or openOutput. Suspending calls run on
 * Dispatchers.IO, while openInput and openOutput block on the caller's thread.
 */
package dev.keel.android.data

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import dev.keel.core.KeelException
import dev.keel.core.sftp.LocalEntry
import dev.keel.core.sftp.LocalFs
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A [LocalFs] backed by the Storage Access Framework. Paths are the string form of
 * document URIs; every document seen is remembered so its path can be resolved again.
 */
class SafLocalFs(private val context: Context, treeUri: Uri) : LocalFs {
    /**
     * A null tree document and, in init, a non-writable root both fail construction with the same
     * message.
     */
    private val root = DocumentFile.fromTreeUri(context, treeUri)
        ?: throw KeelException("FOLDER", "Keel can't write to that folder. Pick another one.")
    /**
     * Grows with every entry call and shrinks only through delete.
     */
    private val docs = HashMap<String, DocumentFile>()

    init {
        if (!root.canWrite()) {
            throw KeelException("FOLDER", "Keel can't write to that folder. Pick another one.")
        }
        // Seeding the root lets rootPath resolve through doc before anything has been listed.
        docs[root.uri.toString()] = root
    }

    val rootPath: String get() = root.uri.toString()

    private fun doc(path: String): DocumentFile =
        docs[path] ?: throw KeelException("FOLDER", "Lost track of a folder on the device.")

    private fun entry(d: DocumentFile): LocalEntry {
        docs[d.uri.toString()] = d
        return LocalEntry(
            d.name ?: "",
            d.uri.toString(),
            d.isDirectory,
            if (d.isFile) d.length() else 0L,
        )
    }

    override suspend fun stat(path: String): LocalEntry? = withContext(Dispatchers.IO) {
        // Unlike doc, an uncached path gives null rather than throwing, as does a cached document
        // that no longer exists.
        docs[path]?.takeIf { it.exists() }?.let(::entry)
    }

    override suspend fun list(dir: String): List<LocalEntry> = withContext(Dispatchers.IO) {
        // sortedBy orders null names before all others.
        doc(dir).listFiles().sortedBy { it.name }.map(::entry)
    }

    override suspend fun find(dir: String, name: String): LocalEntry? = withContext(Dispatchers.IO) {
        doc(dir).findFile(name)?.let(::entry)
    }

    override suspend fun mkdir(dir: String, name: String): String = withContext(Dispatchers.IO) {
        val parent = doc(dir)
        // An existing directory with this name is reused, making repeated mkdir calls return the
        // same path.
        parent.findFile(name)?.takeIf { it.isDirectory }?.let { return@withContext entry(it).path }
        val made = parent.createDirectory(name)
            ?: throw KeelException("FOLDER", "Couldn't make the folder $name on the device.")
        entry(made).path
    }

    override fun openInput(path: String): InputStream =
        context.contentResolver.openInputStream(doc(path).uri)
            ?: throw KeelException("FOLDER", "Couldn't read ${doc(path).name}.")

    override fun openOutput(dir: String, name: String): OutputStream {
        val parent = doc(dir)
        val existing = parent.findFile(name)?.takeIf { it.isFile }
        val target = existing ?: parent.createFile("application/octet-stream", name)
            ?: throw KeelException("FOLDER", "Couldn't make $name on the device.")
        entry(target)
        // Mode "wt" truncates a reused file, so a shorter write leaves no old bytes past its end.
        return context.contentResolver.openOutputStream(target.uri, "wt")
            ?: throw KeelException("FOLDER", "Couldn't write $name on the device.")
    }

    override suspend fun delete(path: String) {
        withContext(Dispatchers.IO) {
            // An uncached path is a silent no-op, and the cache entry is dropped whatever delete
            // returns.
            docs.remove(path)?.delete()
        }
    }
}
