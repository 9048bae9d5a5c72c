/*
 * Models a session's lifecycle as a fixed set of states, from connecting through authentication to
 * connected, plus reconnecting, closed and failed.
 */
package dev.keel.core.terminal

import dev.keel.core.KeelException

/**
 * Sealed, so when-expressions over it are exhaustive; only Closed and Failed are terminal, and
 * Reconnecting is not.
 */
sealed interface SessionStatus {
    /** `true` once the session has ended, either closed or failed. */
    val isTerminal: Boolean
        get() = this is Closed || this is Failed

    /** TCP / SSH handshake. */
    data object Connecting : SessionStatus

    /** Host key check and authentication. */
    data object Authenticating : SessionStatus

    /** A shell channel is open, data is flowing. */
    data object Connected : SessionStatus

    /** Auto-reconnect attempt number [attempt], starting in [inMillis] ms. */
    data class Reconnecting(val attempt: Int, val inMillis: Long) : SessionStatus

    /** Channel closed (shell exit or user disconnect). [exitCode] — exit-status, if known. */
    data class Closed(val exitCode: Int? = null) : SessionStatus

    /** The session failed; [error] carries the reason. */
    data class Failed(val error: KeelException) : SessionStatus
}
