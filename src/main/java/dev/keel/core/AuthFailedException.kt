/*
 * Authentication-failure error coded AUTH_FAILED, with a caller-supplied message.
 */
package dev.keel.core

class AuthFailedException(message: String) :
    KeelException(code = "AUTH_FAILED", message = message)
