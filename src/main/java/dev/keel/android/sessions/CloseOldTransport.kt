/*
 * Closes the previous transport if there is one; a null argument does nothing.
 */
package dev.keel.android.sessions

import dev.keel.core.terminal.TerminalTransport

/** Close the transport being replaced on a retry. An error closing it is ignored. */
internal suspend fun closeOldTransport(old: TerminalTransport?) {
    runCatching { old?.close() }
}
