/*
 * Implements SyncFolder over a user-chosen Storage Access Framework document tree, working only on
 * the tree's direct children, looked up by file name. Every operation resolves the root again
 * through root(), so a folder that can no longer be opened or read fails with a KeelException that
 * carries a user-facing message. Writes create missing files and then overwrite their whole
 * content.
 */
package dev.keel.android.data

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import dev.keel.core.KeelException
import dev.keel.core.sync.SyncFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The phone side of bring-your-own-folder sync.
 *
 * The folder is a Storage Access Framework document tree: the tree Uri is kept as the sync
 * location and every file operation goes through [DocumentFile] and the content resolver on the
 * IO dispatcher.
 */
class SafSyncFolder(
    private val context: Context,
    private val treeUri: Uri,
) : SyncFolder {

    override val location: String = treeUri.toString()

    /**
     * DocumentFile.fromTreeUri may return null, and a tree whose access was lost reports canRead()
     * as false; both cases fall into the same exception.
     */
    private fun root(): DocumentFile = DocumentFile.fromTreeUri(context, treeUri)
        ?.takeIf { it.canRead() }
        ?: throw KeelException(
            code = "SYNC_FOLDER",
            message = "Keel can no longer open the sync folder. Pick the folder again in Settings › Vaults and sync.",
        )

    override suspend fun list(): List<String> = withContext(Dispatchers.IO) {
        // Subfolders are skipped, and children that report no name are dropped by mapNotNull, so
        // the list holds only named top-level files.
        root().listFiles().filter { it.isFile }.mapNotNull { it.name }
    }

    override suspend fun read(name: String): ByteArray? = withContext(Dispatchers.IO) {
        // A missing file yields null, and so does a resolver that returns no input stream.
        val child = root().findFile(name) ?: return@withContext null
        context.contentResolver.openInputStream(child.uri)?.use { it.readBytes() }
    }

    override suspend fun write(name: String, data: ByteArray): Unit = withContext(Dispatchers.IO) {
        val root = root()
        val child = root.findFile(name)
            ?: root.createFile("application/octet-stream", name)
            ?: throw KeelException(
                code = "SYNC_FOLDER",
                message = "Could not create $name in the sync folder. Check that the folder is writable.",
            )
        // Mode "wt" truncates the file, so a payload shorter than the old content leaves no stale
        // tail bytes. The elvis throws only when no output stream is returned.
        context.contentResolver.openOutputStream(child.uri, "wt")
            ?.use { it.write(data) }
            ?: throw KeelException(
                code = "SYNC_FOLDER",
                message = "Could not write $name in the sync folder.",
            )
    }

    override suspend fun delete(name: String): Unit = withContext(Dispatchers.IO) {
        // A missing file is a no-op, and the Boolean result of delete() is discarded, so a failed
        // delete does not throw.
        root().findFile(name)?.delete()
    }

    companion object {
        /**
         * Human label for the persisted folder in Settings; falls back to the last path segment
         * after ':' and then to the raw Uri string.
         */
        fun displayName(context: Context, uri: String): String = runCatching {
            // runCatching turns a failure of parsing or opening the tree into the fallback. For
            // example, a last segment of "primary:Documents/Keel" gives "Documents/Keel".
            DocumentFile.fromTreeUri(context, Uri.parse(uri))?.name
        }.getOrNull() ?: Uri.parse(uri).lastPathSegment?.substringAfterLast(':') ?: uri
    }
}
