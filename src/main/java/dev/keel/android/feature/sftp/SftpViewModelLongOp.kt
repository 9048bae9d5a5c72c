package dev.keel.android.feature.sftp

import dev.keel.core.sftp.RemoteFiles
import java.util.concurrent.CancellationException

/** Run one long operation, report its result, and refresh. */
internal suspend fun SftpViewModel.longOp(block: suspend (RemoteFiles) -> SftpViewModel.Done, files: RemoteFiles) {
    try {
        val done = block(files)
        remember(done.undo)
        // Undoable results get an Undo action.
        if (done.undo != null) {
            c.messenger.show(done.text, "Undo") { undoLast() }
        } else {
            c.messenger.show(done.text)
        }
    } catch (e: Exception) {
        if (e is CancellationException) {
            if (stopped) {
                stopped = false
                c.messenger.show("Stopped.")
                refresh()
            }
            throw e // still cancelled: let the cancellation propagate
        }
        c.messenger.show(e.message ?: "That didn't work.")
    }
    refresh()
}
