/*
 * Master password error coded BAD_PASSWORD, with a default message and optional cause.
 */
package dev.keel.core

class WrongSecretException(
    message: String = "That master password is not correct.",
    cause: Throwable? = null
) : KeelException(code = "BAD_PASSWORD", message = message, cause = cause)
