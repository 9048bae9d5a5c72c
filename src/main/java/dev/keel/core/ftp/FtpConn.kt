/*
 * Pairs an open FTPClient with the TLS trust manager used for it, if any, plus capability flags.
 * MLST and MFMT start false and unix starts true until something sets them.
 */
package dev.keel.core.ftp

import java.io.IOException
import org.apache.commons.net.ftp.FTPClient

/** An open control connection, with what the server said it can do. */
internal class FtpConn(val client: FTPClient, val trust: FtpTrustManager?) {
    // Whether the server supports MLST and MFMT.
    var mlst = false
    var mfmt = false

    /** Whether the server is Unix-like. */
    var unix = true

    /**
     * Casts the client to RawLister, so the client must implement it.
     */
    @Throws(IOException::class)
    fun raw(command: String, arg: String?): List<String>? =
        (client as RawLister).rawLines(command, arg)

    fun disconnectQuietly() {
        runCatching { if (client.isConnected) client.disconnect() }
    }
}
