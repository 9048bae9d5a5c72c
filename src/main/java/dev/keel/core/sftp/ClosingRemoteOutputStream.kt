/*
 * Wraps a remote file output stream so that large writes go out in pieces and closing it also
 * closes the remote file.
 */
package dev.keel.core.sftp

import java.io.FilterOutputStream

import net.schmizz.sshj.sftp.RemoteFile

private class ClosingRemoteOutputStream(
    private val remoteFile: RemoteFile,
    stream: RemoteFile.RemoteFileOutputStream,
) : FilterOutputStream(stream) {
    // Writes in chunks of at most 32 KiB to the remote stream.
    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        val end = offset + length
        var position = offset
        while (position < end) {
            // For example, a length of 80000 goes out as 32768, 32768 and 14464 bytes.
            val count = minOf(32 * 1024, end - position)
            out.write(bytes, position, count)
            position += count
        }
    }

    override fun close() {
        // A failure from flushing or closing the stream is rethrown after the remote file handle is
        // still closed.
        try {
            super.close()
        } finally {
            remoteFile.close()
        }
    }
}
