/*
 * Key error coded INVALID_KEY, with a message and an optional underlying cause.
 */
package dev.keel.core

class InvalidKeyException(message: String, cause: Throwable? = null) :
    KeelException(code = "INVALID_KEY", message = message, cause = cause)
