/*
 * Creates the remote path as a folder when nothing exists there, accepts an existing folder, and
 * throws SFTP_FILE_ALREADY_EXISTS for anything else.
 */
package dev.keel.core.sftp

import dev.keel.core.SftpException

import net.schmizz.sshj.sftp.FileMode

internal fun ensureRemoteDirectory(session: SftpSession, target: String) {
    when (val attributes = session.sftp.statExistence(target)) {
        null -> session.sftp.mkdir(target)
        else -> if (attributes.type != FileMode.Type.DIRECTORY) {
            throw SftpException("SFTP_FILE_ALREADY_EXISTS", "$target exists and is not a folder.")
        }
    }
}
