/*
 * Plain FTP client whose rawLines opens the command's data connection for readData.
 */
package dev.keel.core.ftp

import org.apache.commons.net.ftp.FTPClient

class PlainFtpClient : FTPClient(), RawLister {
    override fun rawLines(command: String, arg: String?): List<String>? =
        readData(_openDataConnection_(command, arg))
}
