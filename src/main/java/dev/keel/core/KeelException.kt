/*
 * Base error pairing a machine-readable code with a message; message falls back to code if null.
 */
package dev.keel.core

open class KeelException(
    val code: String,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause) {
    override val message: String
        get() = super.message ?: code
}
