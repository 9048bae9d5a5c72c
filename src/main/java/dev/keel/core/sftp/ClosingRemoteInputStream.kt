/*
 * Wraps a read-ahead remote file stream so that closing it also closes the remote file, even when
 * the stream's own close fails.
 */
package dev.keel.core.sftp

import java.io.FilterInputStream

import net.schmizz.sshj.sftp.RemoteFile

private class ClosingRemoteInputStream(
    private val remoteFile: RemoteFile,
    stream: RemoteFile.ReadAheadRemoteFileInputStream,
) : FilterInputStream(stream) {
    override fun close() {
        runCatching { super.close() }
        remoteFile.close()
    }
}
