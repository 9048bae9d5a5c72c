/*
 * Opens a terminal through the connector, using a shared flag to tell the first connect apart from
 * reconnects.
 */
package dev.keel.core.ssh

import dev.keel.core.terminal.TerminalTransport
import kotlin.jvm.internal.Ref

/** Runs once per (re)connect; only the very first call counts as the initial connect. */
internal suspend fun openReconnectingTerminal(
    first: Ref.BooleanRef,
    connector: SshConnector,
    target: ConnectTarget,
    shell: ShellOptions,
): TerminalTransport {
    // The flag is cleared right after it is read, so every later call with the same ref counts as
    // a reconnect.
    val reconnect: Boolean = !first.element
    first.element = false

    // Reconnects keep the shell settings but switch off the startup command.
    val options: ShellOptions = if (reconnect) shell.copy(runStartupSnippet = false) else shell

    // ConnectOptions gets true only on the first connect.
    return connector.openTerminal(target, options, ConnectOptions(!reconnect))
}
