/*
 * Serves as the collector for a transfer's progress flow: each update goes to the view model, and
 * a DONE, ERROR or CANCELLED state tells c.transfers that this transfer ended.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.Transfer
import dev.keel.core.sftp.TransferProgress
import dev.keel.core.sftp.TransferState
import kotlinx.coroutines.flow.FlowCollector

/** Forwards progress of [transfer] to [model] and marks it ended once it finishes. */
internal class TransferProgressCollector(private val model: SftpViewModel, private val upload: Boolean, private val transfer: Transfer) : FlowCollector<TransferProgress> {
    override suspend fun emit(value: TransferProgress) {
        model.updateTransfer(value, upload)
        // The update is forwarded before ended is called, so the model sees the final state first.
        if (value.state == TransferState.DONE || value.state == TransferState.ERROR || value.state == TransferState.CANCELLED) model.c.transfers.ended(transfer.id)
    }
}
