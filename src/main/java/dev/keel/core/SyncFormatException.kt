/*
 * Open sync-file error whose code defaults to INVALID_FILE; subclasses may override it.
 */
package dev.keel.core

open class SyncFormatException(
    message: String,
    code: String = "INVALID_FILE"
) : KeelException(code = code, message = message)
