/*
 * Runs a batch download into a user-picked folder. It wraps the folder as a local file system,
 * passes every path to the shared download routine and shows one summary message.
 */
package dev.keel.android.feature.sftp

import android.content.Context
import android.net.Uri
import dev.keel.android.data.SafLocalFs
import dev.keel.core.sftp.Downloads
import dev.keel.core.sftp.RemoteFiles
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads every item into the chosen folder [tree], tracking each transfer with [track], and
 * shows one message at the end. Errors other than cancellation are shown as a message too.
 */
suspend fun SftpViewModel.downloadAll(
    files: RemoteFiles,
    items: List<EntryUi>,
    context: Context,
    tree: Uri,
) {
    try {
        // The folder wrapper is built on the IO dispatcher, off the caller's thread.
        val fs = withContext(Dispatchers.IO) { SafLocalFs(context, tree) }
        // Each transfer the routine creates is passed to track. The returned count n sets the
        // summary, so 3 gives "Downloaded 3 files".
        val n = Downloads.into(files, items.map { it.path }, fs, fs.rootPath) { t -> track(t, false) }
        c.messenger.show(if (n == 1) "Downloaded 1 file" else "Downloaded $n files")
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        c.messenger.show(e.message ?: "The download didn't finish.")
    }
}
