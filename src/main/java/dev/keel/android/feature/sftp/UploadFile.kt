/*
 * Resolves the picked content's display name and size on the IO dispatcher and wraps the URI as a
 * TransferSource that opens a new stream each time it is asked. It then uploads into the view
 * model's current path, renaming on conflict. The listing is refreshed only when the transfer ends
 * in DONE.
 */
package dev.keel.android.feature.sftp

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import dev.keel.core.sftp.ConflictPolicy
import dev.keel.core.sftp.RemoteFiles
import dev.keel.core.sftp.TransferSource
import dev.keel.core.sftp.TransferState
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Upload the [uri] file into the current directory, tracking it as a transfer. */
suspend fun uploadFile(files: RemoteFiles, model: SftpViewModel, context: Context, uri: Uri) {
    val (name, size) = withContext(Dispatchers.IO) {
        val fallback = uri.lastPathSegment ?: "upload"
        // Only row 0 is read; a null cursor or a cursor with no rows falls back to the URI's last
        // path segment with an unknown size.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val resolved = cursor.getString(0) ?: "upload"
                    // A size of -1 stands for unknown when the provider leaves SIZE null.
                    val resolvedSize = if (cursor.isNull(1)) -1L else cursor.getLong(1)
                    resolved to resolvedSize
                } else null
            } ?: (fallback to -1L)
    }
    val source = object : TransferSource {
        override val name: String = name
        override val size: Long = size
        override fun open(): InputStream =
            context.contentResolver.openInputStream(uri) ?: error("Couldn't read the chosen file.")
    }
    val transfer = files.upload(source, model.state.value.path, name, ConflictPolicy.Rename)
    // Registering before await lets progress show while the upload runs.
    model.track(transfer, upload = true)
    if (transfer.await().state == TransferState.DONE) model.refresh()
}
