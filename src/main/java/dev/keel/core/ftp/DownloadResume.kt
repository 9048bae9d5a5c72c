/*
 * Continues a download on one FTP connection. When resuming, it first sets the transfer total to
 * the remote size, then restarts the server at the meter's offset and copies the stream into the
 * output. Any failure in the blocking call disconnects the connection.
 */
package dev.keel.core.ftp

import dev.keel.core.sftp.Transfer
import dev.keel.core.ssh.blockingCall
import java.io.OutputStream
import kotlin.io.use
import kotlinx.coroutines.flow.update

/** A download opening its data connection at a remote offset. */
internal class DownloadResume(
    private val transfer: Transfer,
    private val session: FtpSession,
    private val remotePath: String,
    private val meter: FtpSession.Meter,
    private val out: OutputStream,
) {

    /** Reads from the meter's offset, on [conn]. */
    suspend operator fun invoke(conn: FtpConn, resume: Boolean) {
        // The total is only refreshed on a resume, so a fresh attempt keeps whatever total the
        // transfer already had.
        if (resume) transfer.state.update { it.copy(total = session.sizeOn(conn, remotePath)) }
        blockingCall({ conn.disconnectQuietly() }) {
            // Reading the offset from the meter lets each attempt start wherever the meter's count
            // stands.
            conn.client.setRestartOffset(meter.bytes)
            val stream = conn.client.retrieveFileStream(remotePath) ?: session.fail(conn, remotePath)
            stream.use { input -> session.copyBlocking(input, out, meter) }
            // Required before anything else may be sent on the control connection.
            if (!conn.client.completePendingCommand()) session.fail(conn, remotePath)
        }
    }
}
