/*
 * Exception carrying a Keel error code and an optional numeric FTP reply.
 */
package dev.keel.core.ftp

import dev.keel.core.KeelException

class FtpException(
    code: String,
    message: String,
    val reply: Int? = null,
    cause: Throwable? = null,
) : KeelException(code, message, cause)
