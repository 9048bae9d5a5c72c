/*
 * Holds one transfer's progress in a state flow that starts QUEUED and is written through the
 * internal `state`; `await` waits for a terminal state.
 */
package dev.keel.core.sftp

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/** A queued or running transfer and its observable progress. */
class Transfer(id: String, name: String, direction: TransferDirection) {
    val id: String = id
    internal val state = MutableStateFlow(
        TransferProgress(id, name, direction, TransferState.QUEUED),
    )
    val progress: StateFlow<TransferProgress> = state.asStateFlow()

    /**
     * Null until assigned; `cancel` does nothing while it is null.
     */
    internal var job: Job? = null

    fun cancel() {
        job?.cancel()
    }

    /**
     * Suspends until DONE, ERROR or CANCELLED is emitted, then returns that snapshot.
     */
    suspend fun await(): TransferProgress =
        progress.first { it.state == TransferState.DONE || it.state == TransferState.ERROR || it.state == TransferState.CANCELLED }
}
