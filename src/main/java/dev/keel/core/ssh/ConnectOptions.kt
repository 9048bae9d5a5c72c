package dev.keel.core.ssh

import dev.keel.core.terminal.SessionStatus

/**
 * Per-connect options passed explicitly by the caller.
 */
data class ConnectOptions(
    /**
     * Whether to open an interactive session.
     */
    val interactive: Boolean = true,

    /**
     * Receives handshake progress.
     */
    val onStatus: (SessionStatus) -> Unit = {},
)
