/*
 * Copies each transport status onto the session's state and, on connect, finishes the session
 * setup.
 */
package dev.keel.android.sessions

import dev.keel.core.terminal.SessionStatus
import dev.keel.core.terminal.TerminalTransport
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStatusCollector(
    private val session: LiveSession,
    private val manager: SessionManager,
    private val rt: SessionManager.Runtime,
    private val transport: TerminalTransport,
) : FlowCollector<SessionStatus> {

    override suspend fun emit(value: SessionStatus) {
        session.setState(manager.map(value))
        if (value is SessionStatus.Connected) {
            val (cols, rows) = rt.size.value
            // Pushes the current size from rt.size to the transport; a failed resize is swallowed
            // so marking the session connected and the start-dir move still run.
            runCatching { transport.resize(cols, rows) }
            manager.markConnected(session)
            manager.goToStartDir(session, rt)
        }
    }
}
