/*
 * Connects to a target and opens an interactive shell sized to the runtime's current terminal
 * size. Status updates during the connect are mapped onto the session's state, and the negotiated
 * algorithms are recorded before the shell opens.
 */
package dev.keel.android.sessions

import dev.keel.core.ssh.ConnectOptions
import dev.keel.core.ssh.ConnectTarget
import dev.keel.core.ssh.ShellOptions
import dev.keel.core.terminal.TerminalTransport

internal class SessionTransportOpener(
    private val manager: SessionManager,
    private val target: ConnectTarget,
    private val session: LiveSession,
    private val rt: SessionManager.Runtime,
) {
    suspend operator fun invoke(): TerminalTransport {
        val connection = manager.connector.connect(
            target,
            ConnectOptions(onStatus = { session.setState(manager.map(it)) }),
        )
        // Record the negotiated kex / host-key algorithms on the session.
        session.setKex(connection.algorithms?.kex, connection.algorithms?.hostKey)
        // The size is read once here, so later changes to rt.size are not applied by this method.
        val (cols, rows) = rt.size.value
        val opts = ShellOptions(
            cols = cols,
            rows = rows,
            // Session id exported to the remote shell environment.
            env = mapOf("LC_KEEL_SESSION" to session.info.id),
        )
        return connection.openShell(opts, ownsConnection = true, prompter = manager.prompter)
    }
}
