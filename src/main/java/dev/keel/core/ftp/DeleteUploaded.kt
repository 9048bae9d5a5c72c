/*
 * Deletes the destination on a connection obtained through the session's browse call, discarding
 * any exception so the deletion never throws.
 */
package dev.keel.core.ftp

/** The remainder of an upload, after the bytes themselves. */
internal class DeleteUploaded(private val session: FtpSession, private val dest: String) {

    /** Removes [dest], ignoring any failure in doing so. */
    suspend fun delete() {
        runCatching {
            session.browse(dest, false) { conn -> conn.client.deleteFile(dest) }
        }
    }
}
