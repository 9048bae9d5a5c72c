/*
 * Deletes remote entries one at a time through deleteEntry. It stops at the first failure and
 * rethrows it as a KeelException whose message counts the deletions that already succeeded.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.KeelException
import dev.keel.core.sftp.RemoteFiles
import java.util.concurrent.CancellationException

/**
 * Deletes every item in order, failing fast on the first error; cancellation is passed through.
 * Partial failures say what actually happened: "Deleted 2 of 5, then: <message>" after 2
 * succeeded, just "<message>" if the very first one failed.
 */
internal suspend fun RemoteFiles.deleteAll(items: List<EntryUi>): SftpViewModel.Done {
    var done = 0
    var failedOn: EntryUi? = null
    try {
        for (e in items) {
            // This is set before each call, so on failure it names the entry that threw.
            failedOn = e
            deleteEntry(e)
            done++
        }
    } catch (e: Exception) {
        // Cancellation is rethrown unchanged so the coroutine stops instead of reporting an error.
        if (e is CancellationException) throw e
        // A KeelException keeps its own code, and any other error gets DELETE_FAILED.
        val code = (e as? KeelException)?.code ?: "DELETE_FAILED"
        val about = if (done > 0) "Deleted $done of ${items.size}, then: " else ""
        throw KeelException(code, about + (e.message ?: "couldn't delete ${failedOn!!.name}."))
    }
    return SftpViewModel.Done(if (items.size == 1) "Deleted" else "Deleted ${items.size} items")
}
