/*
 * Reads every line of a data connection and then completes the pending FTP command.
 */
package dev.keel.core.ftp

import java.io.IOException
import java.net.Socket
import java.nio.charset.Charset
import org.apache.commons.net.ftp.FTPClient

/** Read the data socket with the control connection's encoding, then wait for its reply. */
@Throws(IOException::class)
private fun FTPClient.readData(socket: Socket?): List<String>? {
    // With no data socket, returns null without completing the pending command.
    if (socket == null) return null
    val lines = socket.use { it.getInputStream().bufferedReader(Charset.forName(controlEncoding)).readLines() }
    // The lines are returned only if the server's final reply completes successfully. Otherwise
    // the result is null, even though the data was read.
    return if (completePendingCommand()) lines else null
}
