package dev.keel.android.files

import android.content.Context
import android.net.Uri
import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.sftp.TransferSink
import dev.keel.core.sftp.TransferState
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

/**
 * Hands files out of Keel through a content provider: [uri] maps a fresh id to
 * an entry, and [send] streams the entry's download straight into the reader's
 * stream, so no temporary copy is made.
 */
object DragOut {
    data class Item(val files: RemoteFiles, val path: String, val name: String, val size: Long)

    private val items = ConcurrentHashMap<String, Item>()
    fun authority(context: Context) = "${context.packageName}.dragout"

    /** A content uri for [item], with a fresh id and the item's name as its path.
     * The table is emptied once it holds more than 200 items. */
    fun uri(context: Context, item: Item): Uri {
        // The check runs before the put, so with 201 entries the next call clears the map and
        // keeps only the new one. Every uri handed out earlier then resolves to null.
        if (items.size > 200) items.clear()
        val id = UUID.randomUUID().toString()
        items[id] = item
        return Uri.Builder().scheme("content").authority(authority(context))
            .appendPath(id).appendPath(item.name).build()
    }

    /** The item named by the first path segment of a uri from [uri], if still known. */
    internal fun item(uri: Uri): Item? {
        // Only the id segment is looked up; the name segment is ignored.
        val id = uri.pathSegments.firstOrNull() ?: return null
        return items[id]
    }

    /** Stream [item] into [out], blocking until the download ends; true if it
     * completed. Closing the sink only flushes [out], which stays open for the caller. */
    internal fun send(item: Item, out: OutputStream) = runBlocking {
        val transfer = item.files.download(item.path, object : TransferSink {
            // This wrapper forwards every write straight to out.
            override fun open(): OutputStream = object : OutputStream() {
                override fun write(b: Int) = out.write(b)
                override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
                // When the download closes its stream, out is flushed but stays open for the
                // caller.
                override fun close() = out.flush()
            }
        })
        // runBlocking holds the calling thread until await returns. Any end state other than DONE
        // yields false.
        transfer.await().state == TransferState.DONE
    }
}
