/*
 * Wraps any transfer body so its state moves from RUNNING to exactly one terminal state, with the
 * meter emitted on every exit path.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** Runs a transfer body, reporting byte progress and a final DONE / CANCELLED / ERROR state. */
internal suspend fun SftpSession.runTransfer(
    transfer: Transfer,
    body: suspend (SftpSession.Meter) -> Unit,
    meter: SftpSession.Meter
) {
    // RUNNING is set before the body, so observers see it even if the body fails at once.
    transfer.state.update { it.copy(state = TransferState.RUNNING) }
    try {
        body(meter)
        meter.emit()
        transfer.state.update { it.copy(state = TransferState.DONE, bytes = meter.bytes) }
    } catch (e: CancellationException) {
        // Coroutine cancellation throws this type, so the catch must come before the general
        // Exception catch.
        meter.emit()
        transfer.state.update { it.copy(state = TransferState.CANCELLED, message = "Transfer canceled.") }
    } catch (e: Exception) {
        meter.emit()
        // A KeelException message is used as is; other errors are mapped by sftpError using the
        // transfer's name.
        transfer.state.update {
            it.copy(
                state = TransferState.ERROR,
                message = (e as? KeelException)?.message ?: sftpError(e, it.name).message
            )
        }
    }
}
