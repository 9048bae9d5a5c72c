/*
 * FTPS counterpart of the plain client, with the same rawLines path: it opens the command's data
 * connection and hands it, with this client, to readData.
 */
package dev.keel.core.ftp

import javax.net.ssl.SSLContext
import org.apache.commons.net.ftp.FTPSClient

/** `implicit` true → implicit FTPS; false → explicit AUTH TLS. */
class TlsFtpClient(implicit: Boolean, ctx: SSLContext) : FTPSClient(implicit, ctx), RawLister {
    override fun rawLines(command: String, arg: String?): List<String>? =
        readData(_openDataConnection_(command, arg))
}
