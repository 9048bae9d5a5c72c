/*
 * Host-key failure error: an unknown, changed or refused server host key, with its code
 * (HOST_KEY_UNKNOWN, HOST_KEY_CHANGED, HOST_KEY_REJECTED) and a message naming the host.
 */
package dev.keel.core

/** A connection stopped over the server's host key; [code] says why. */
class HostKeyException(code: String, message: String) :
    KeelException(code = code, message = message)
