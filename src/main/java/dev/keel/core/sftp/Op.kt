/*
 * Turns I/O failures inside a block into session errors that carry the given path.
 */
package dev.keel.core.sftp

import java.io.IOException

/** Runs [block], mapping an [IOException] to the error built by [sftpError]. */
internal suspend fun <T> SftpSession.op(path: String, block: () -> T): T =
    try {
        // Exceptions other than IOException pass through unchanged.
        block()
    } catch (e: IOException) {
        throw sftpError(e, path)
    }
