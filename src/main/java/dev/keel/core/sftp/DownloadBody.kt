/*
 * Downloads a single remote file on the IO dispatcher, then marks one file as finished.
 */
package dev.keel.core.sftp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun SftpSession.runDownload(
    transfer: Transfer,
    remotePath: String,
    sink: TransferSink,
    meter: SftpSession.Meter
) {
    // The streaming copy runs on the IO dispatcher.
    withContext(Dispatchers.IO) { copyRemoteToSink(remotePath, transfer, sink, meter) }
    // Reached only when the copy returns normally, since a thrown error skips this count.
    transfer.state.update { it.copy(files = 1) }
}
