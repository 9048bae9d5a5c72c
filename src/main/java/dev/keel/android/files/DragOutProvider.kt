/*
 * Serves files from the DragOut registry to other apps through the Android content-provider
 * interface. Every call first resolves the URI with DragOut.item, and an unknown URI yields null,
 * no type or FileNotFoundException. openFile returns the read end of a pipe at once, while a
 * daemon thread copies the payload with DragOut.send into the write end.
 */
package dev.keel.android.files

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import dev.keel.core.serve.FolderServer
import java.io.FileNotFoundException

/**
 * Lets a file be dragged out of **Keel** into another app's drop target.
 *
 * This provider serves [DragOut]'s registry: `openFile` builds a pipe on the
 * spot, pushes the file's bytes into the pipe's write end on a background
 * thread, and hands the receiving app the read end.
 *
 * `query` answers with the name and size from the registry for any URI that
 * [DragOut.item] resolves, and `getType` with the type of that name.
 * `insert`/`delete`/`update` are stubs, and `openFile` fails in `mode`s other
 * than `"r"`, so this provider never grants write access to anything.
 */
class DragOutProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val payload = DragOut.item(uri) ?: return null
        // Unknown columns are dropped, so a projection of ["_size", "title"] yields ["_size"], and
        // a null or wholly unknown projection falls back to both columns.
        val columns = projection?.filter { it == "_display_name" || it == "_size" }
            ?.takeIf { it.isNotEmpty() }?.toTypedArray()
            ?: arrayOf("_display_name", "_size")
        val cursor = MatrixCursor(columns, 1)
        // A negative size is reported as a null _size cell.
        cursor.addRow(columns.map { column ->
            when (column) {
                "_display_name" -> payload.name
                else -> payload.size.takeIf { it >= 0 }
            }
        })
        return cursor
    }

    /**
     * Strips MIME parameters, so "text/plain; charset=utf-8" becomes "text/plain".
     */
    override fun getType(uri: Uri): String? =
        DragOut.item(uri)?.let { FolderServer.typeOf(it.name).substringBefore(';') }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The mode is checked before the lookup, so a write mode throws SecurityException even for
        // an unknown URI.
        if (mode != "r") throw SecurityException("Files dragged out of Keel can only be read.")
        val payload = DragOut.item(uri) ?: throw FileNotFoundException("That file is no longer offered.")
        // A pipe, fed on a background thread: the receiving app reads bytes
        // as they arrive instead of waiting for the whole transfer.
        val pipe = ParcelFileDescriptor.createReliablePipe()
        // A reliable pipe lets the writer end with closeWithError, so the reader sees a failure
        // instead of an ordinary end of data.
        val readSide = pipe[0]
        val writeSide = pipe[1]
        val feeder = Thread {
            val out = ParcelFileDescriptor.AutoCloseOutputStream(writeSide)
            try {
                val delivered = DragOut.send(payload, out)
                // A false result from send ends the stream with an error rather than a clean
                // close.
                if (delivered) out.close() else writeSide.closeWithError("Couldn't read ${payload.name} from the server.")
            } catch (e: Exception) {
                // Any failure of closeWithError itself is swallowed, so the thread ends quietly.
                runCatching { writeSide.closeWithError(e.message ?: "Couldn't read ${payload.name}.") }
            }
        }
        feeder.name = "keel-drag-out"
        feeder.isDaemon = true
        feeder.start()
        // The caller owns the read end and may start reading while the feeder is still writing.
        return readSide
    }
}
