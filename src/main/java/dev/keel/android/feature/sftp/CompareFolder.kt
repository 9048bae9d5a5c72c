/*
 * Lists a remote folder, drops the dot entries, maps the rest and passes them to compareWith.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.RemoteFiles
import java.util.concurrent.CancellationException

/**
 * Lists `path` without `.` and `..` and compares against it; a failure is
 * shown through the messenger.
 */
suspend fun SftpViewModel.compareFolder(files: RemoteFiles, path: String) {
    try {
        val listing = files.list(path)
        val shown = listing.filter { it.name != "." && it.name != ".." }.map { map(it) }
        compareWith(path, shown)
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch so the coroutine still stops; other
        // errors show a message.
        throw e
    } catch (e: Exception) {
        c.messenger.show(e.message ?: "Couldn't open $path to compare.")
    }
}
