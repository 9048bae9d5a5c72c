package dev.keel.android.feature.sftp

import dev.keel.core.sftp.Transfer

/** Bound to [transfer]; invoking it calls [Transfer.cancel]. */
internal class CancelTransfer(private val transfer: Transfer) : () -> Unit { override fun invoke() = transfer.cancel() }
