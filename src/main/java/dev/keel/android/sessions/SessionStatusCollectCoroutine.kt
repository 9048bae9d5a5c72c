/*
 * Collects the transport's status flow into a SessionStatusCollector, suspending until that flow
 * completes or the coroutine is cancelled.
 */
package dev.keel.android.sessions

import dev.keel.core.terminal.TerminalTransport

internal class SessionStatusCollectCoroutine(
    private val transport: TerminalTransport,
    private val session: LiveSession,
    private val manager: SessionManager,
    private val rt: SessionManager.Runtime,
) {
    suspend fun invokeSuspend() {
        transport.status.collect(SessionStatusCollector(session, manager, rt, transport))
    }
}
