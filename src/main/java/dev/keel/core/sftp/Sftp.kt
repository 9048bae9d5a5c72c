/*
 * Holds shared SFTP helpers: mapping library failures to readable errors and pulling a SHA-256
 * digest from command output.
 */
package dev.keel.core.sftp

import dev.keel.core.KeelException
import dev.keel.core.SftpException
import net.schmizz.sshj.sftp.Response
import net.schmizz.sshj.sftp.SFTPException

/** Size threshold in bytes (8 MiB) used for transfer verification. */
internal const val VERIFY_MIN_BYTES = 8L * 1024 * 1024

/**
 * Translate provider failures into a [KeelException] with a readable message.
 * The caller supplies the remote path so the message can name the file or
 * folder involved.
 */
fun sftpError(e: Throwable, path: String): KeelException {
    // Returned unchanged so errors that are already translated are not wrapped a second time.
    if (e is KeelException) return e
    // Any error other than an SFTPException has no status and falls to the generic message below.
    val status = (e as? SFTPException)?.statusCode
    val message = when (status) {
        Response.StatusCode.NO_SUCH_FILE -> "$path does not exist."
        Response.StatusCode.PERMISSION_DENIED -> "Permission denied: $path."
        Response.StatusCode.FILE_ALREADY_EXISTS -> "$path already exists."
        Response.StatusCode.NO_SPACE_ON_FILESYSTEM -> "The server is out of disk space."
        Response.StatusCode.QUOTA_EXCEEDED -> "Your disk quota on the server is exceeded."
        Response.StatusCode.DIR_NOT_EMPTY -> "$path is not empty."
        Response.StatusCode.NOT_A_DIRECTORY -> "$path is not a folder."
        Response.StatusCode.FILE_IS_A_DIRECTORY -> "$path is a folder."
        // Both connection-loss codes share one message.
        Response.StatusCode.NO_CONNECTION,
        Response.StatusCode.CONNECITON_LOST,
        -> "The connection was lost."
        Response.StatusCode.OP_UNSUPPORTED -> "The server does not support this operation."
        else -> "SFTP error on $path: ${e.message ?: e.javaClass.simpleName}"
    }
    // The error code is built from the status name, for example "SFTP_NO_SUCH_FILE". It is
    // "SFTP_FAILURE" when there is no status, and then the numeric code is null.
    return SftpException("SFTP_${status?.name ?: "FAILURE"}", message, status?.code, cause = e)
}

/** First 64-hex-digit digest at the start of a line (optionally after a backslash), lowercased. */
fun parseSha256(stdout: String): String? =
    Regex("""^\\?([0-9a-fA-F]{64})\b""", RegexOption.MULTILINE).find(stdout)?.groupValues?.get(1)?.lowercase()
