/*
 * Models a session's lifecycle as a closed set of states, which isLive splits into states that may
 * still carry a connection and the final Failed and Closed outcomes.
 */
package dev.keel.android.sessions

sealed interface SessionState {
    data object Connecting : SessionState

    data object Authenticating : SessionState

    data object Connected : SessionState

    data class Reconnecting(
        val attempt: Int,
        val inMillis: Long,
    ) : SessionState

    data class Failed(
        val message: String,
        val code: String,
    ) : SessionState

    /**
     * A null exitCode lets a close be reported without an exit status.
     */
    data class Closed(
        val exitCode: Int?,
    ) : SessionState

    /** A connection-in-progress or alive (vs a terminal [Failed]/[Closed]). */
    val isLive: Boolean
        get() =
            this is Connecting || this is Authenticating || this is Connected || this is Reconnecting
}
