/*
 * Returns the session bridge's terminal size as a (columns, rows) pair.
 */
package dev.keel.android.sessions

internal class SessionSizeCoroutine(
    private val session: LiveSession,
) {
    suspend fun invokeSuspend(): Pair<Int, Int> =
        session.bridge.columns() to session.bridge.rows()
}
