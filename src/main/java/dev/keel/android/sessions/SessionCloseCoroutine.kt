/*
 * Closes a session's transport, ignoring any failure, then cancels its runtime scope.
 */
package dev.keel.android.sessions

import kotlinx.coroutines.cancel

internal class SessionCloseCoroutine(
    private val rt: SessionManager.Runtime,
) {
    suspend fun invokeSuspend() {
        runCatching { rt.transport?.close() }
        rt.scope.cancel()
    }
}
