/*
 * Uploads a local source to a remote path, resuming by appending past the bytes the server already
 * holds. The meter is published through a shared reference so the caller can read it after each
 * attempt. Errors inside either blocking call disconnect the connection.
 */
package dev.keel.core.ftp

import dev.keel.core.sftp.Transfer
import dev.keel.core.sftp.TransferSource
import dev.keel.core.ssh.blockingCall
import java.io.IOException
import kotlin.io.use
import kotlin.jvm.internal.Ref

/** An upload appending from the remote end. */
internal class UploadResume(
    private val resume: Boolean,
    private val meter: Ref.ObjectRef<FtpSession.Meter>,
    private val transfer: Transfer,
    private val session: FtpSession,
    private val dest: String,
    private val source: TransferSource,
) {

    /** Uploads onto [conn], appending where the transfer left off. */
    suspend operator fun invoke(conn: FtpConn, source: Boolean) {
        // Here source is the Boolean parameter. A missing or negative remote size becomes 0, so
        // the upload stores afresh.
        val offset =
            if (resume || !source) blockingCall({ conn.disconnectQuietly() }) {
                session.sizeOn(conn, dest).coerceAtLeast(0L)
            } else 0L
        // A new meter replaces the reference on every attempt, starting at this attempt's offset.
        meter.element = FtpSession.Meter(transfer, offset)
        blockingCall({ conn.disconnectQuietly() }) { upload(conn, offset) }
    }

    /** Uploads the local file onto [dest], skipping the first [fileSize] bytes already there. */
    private fun upload(conn: FtpConn, fileSize: Long) {
        // A positive size appends to the remote file, and zero overwrites it with a store.
        val stream =
            (if (fileSize > 0) conn.client.appendFileStream(dest) else conn.client.storeFileStream(dest))
                ?: session.fail(conn, dest)
        try {
            source.open().use { input ->
                var toSkip = fileSize
                // skip may move fewer bytes than asked, or none. For example, with 1000 to skip, a
                // skip of 600 and then 0 reads one byte, leaving 399.
                while (toSkip > 0) {
                    val moved = input.skip(toSkip)
                    if (moved <= 0) {
                        if (input.read() < 0) throw IOException("The local file is shorter than the part already uploaded.")
                        toSkip -= 1
                    } else toSkip -= moved
                }
                try {
                    stream.use { out -> session.copyBlocking(input, out, meter.element) }
                } catch (e: IOException) {
                    // Prefer the server's refusal, when there is one, over the I/O error.
                    throw session.refusal(conn, dest) ?: e
                }
            }
        } catch (e: Throwable) {
            runCatching { stream.close() }
            throw e
        }
        // A failed completion is reported through fail even after every byte was copied.
        if (!conn.client.completePendingCommand()) session.fail(conn, dest)
    }
}
