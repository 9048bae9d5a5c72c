/*
 * SFTP error with a caller-chosen code and an optional numeric status.
 */
package dev.keel.core

class SftpException(
    code: String,
    message: String,
    val status: Int? = null,
    cause: Throwable? = null
) : KeelException(code = code, message = message, cause = cause)
