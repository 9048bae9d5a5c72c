/*
 * Authentication-cancelled error coded AUTH_CANCELLED, with a caller-supplied message.
 */
package dev.keel.core

class AuthCancelledException(message: String) :
    KeelException(code = "AUTH_CANCELLED", message = message)
