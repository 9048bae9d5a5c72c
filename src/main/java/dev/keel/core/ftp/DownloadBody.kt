/*
 * Runs a resumable download with one meter, seeded at the start offset, and one open sink shared
 * by every attempt the session's withResume makes.
 */
package dev.keel.core.ftp

import dev.keel.core.sftp.Transfer
import dev.keel.core.sftp.TransferSink
import kotlin.io.use
import kotlinx.coroutines.flow.update

/** The resumable download as a per-connection action. */
internal class DownloadBody(
    private val transfer: Transfer,
    private val resumeFrom: Long,
    private val sink: TransferSink,
    private val session: FtpSession,
    private val remotePath: String,
) {

    /** Downloads [remotePath] into the sink, starting at [resumeFrom]. */
    suspend operator fun invoke() {
        val meter = FtpSession.Meter(transfer, resumeFrom)
        // Opening the sink outside withResume keeps a single output stream across retries.
        (sink.open() ?: throw java.io.IOException("Can't write where $remotePath should go.")).use { out ->
            session.withResume(remotePath, DownloadResume(transfer, session, remotePath, meter, out)::invoke)
        }
        // The final reading is emitted only after the sink has closed.
        meter.emit()
        transfer.state.update { it.copy(files = 1) }
    }
}
