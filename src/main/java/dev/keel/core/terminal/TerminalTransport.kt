package dev.keel.core.terminal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Byte-oriented session transport consumed by the terminal.
 */
interface TerminalTransport {

    /** Ingress: shell output as raw bytes. */
    val output: Flow<ByteArray>

    /** Lifecycle / state. */
    val status: StateFlow<SessionStatus>

    /** Egress: keyboard input, hotkeys, paste. */
    suspend fun write(bytes: ByteArray)

    /** Resizes the terminal to [cols] × [rows]. */
    suspend fun resize(cols: Int, rows: Int)

    /** Close the shell. */
    suspend fun close()
}
