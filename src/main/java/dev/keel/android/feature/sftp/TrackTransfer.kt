/*
 * Feeds every progress emission of the transfer to a ProgressCollector bound to the view model and
 * upload flag.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.Transfer

/** Collect [transfer]'s progress for [model]; progress is a state flow, so this never returns normally. */
suspend fun trackTransfer(transfer: Transfer, model: SftpViewModel, upload: Boolean) {
    transfer.progress.collect(TransferProgressCollector(model, upload, transfer))
}
