/*
 * Streams one remote file into a transfer sink, copying it through a read-ahead stream while the
 * meter counts bytes.
 */
package dev.keel.core.sftp

import java.util.EnumSet
import kotlinx.coroutines.flow.update
import net.schmizz.sshj.sftp.OpenMode

internal suspend fun SftpSession.copyRemoteToSink(
    remotePath: String,
    transfer: Transfer,
    sink: TransferSink,
    meter: SftpSession.Meter
) {
    sftp.open(remotePath, EnumSet.of(OpenMode.READ)).use { file ->
        transfer.state.update { it.copy(total = file.length()) }
        file.ReadAheadRemoteFileInputStream(16).use { input ->
            (sink.open() ?: throw java.io.IOException("Can't write where $remotePath should go.")).use { out ->
                copy(input, out, meter)
            }
        }
    }
}
