/*
 * Adapts an SSHJ interactive shell to the terminal transport interface. Two coroutines copy the
 * channel's stdout and stderr into one shared output pipe, while write, resize and close act on
 * the same channel from the caller's side. State is shared through the status flow and the
 * volatile closing flag. Close sets that flag before publishing Closed, so the stdout pump, which
 * settles the final status after EOF, reports a user close as Closed rather than Failed.
 */
package dev.keel.core.ssh

import dev.keel.core.terminal.CharsetBridge
import dev.keel.core.terminal.OutputPipe
import dev.keel.core.terminal.SessionStatus
import dev.keel.core.terminal.TerminalTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.schmizz.sshj.connection.channel.direct.Session
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * An interactive shell channel as a [TerminalTransport].
 *
 * Output comes from two pipe readers (stdout + stderr) merged into one [output]. Writes run on
 * [Dispatchers.IO] under a single writer lock; resize and close go through [blockingCall].
 *
 * Termination rules:
 *  - user [close] (`closing`) → Closed(exitStatus).
 *  - a real exit status → Closed(status).
 *  - no exit status and a stream failure or a dropped connection → `Failed(lost())`.
 *  - otherwise → Closed(null).
 */
class SshShell internal constructor(
    private val conn: SshConnection,
    private val session: Session,
    private val shell: Session.Shell,
    private val ownsConnection: Boolean,
    charset: Charset,
) : TerminalTransport {

    private val pipe = OutputPipe()
    override val output: Flow<ByteArray> = pipe.output

    private val _status = MutableStateFlow<SessionStatus>(SessionStatus.Connected)
    override val status: StateFlow<SessionStatus> = _status.asStateFlow()

    private val bridge = CharsetBridge(charset)
    private val writeLock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set only by close, and never cleared; the pump and write read it to tell a deliberate close
     * from a lost link.
     */
    @Volatile private var closing = false

    /** The exit status if the shell ended with one, else null. Readable after [status] is terminal. */
    @Volatile
    var exitStatus: Int? = null
        private set

    /** The [SshConnection] backing this shell. */
    val connection: SshConnection get() = conn

    init {
        // Each pump decodes its own stream with its own decoder, but both write the same
        // merged `output` pipe. Only stdout (main) drives the exit path.
        scope.launch { pump(shell.inputStream, isMain = true) }
        scope.launch { pump(shell.errorStream, isMain = false) }
    }

    private suspend fun pump(input: InputStream, isMain: Boolean) {
        var ioFailure: Throwable? = null
        pipe.awaitSubscriber() // output is not a live stream; attach before reading
        val decode = bridge.newInbound()
        // The buffer is reused on every read, so each chunk is copied to exactly n bytes before
        // decoding, because the next read overwrites buf.
        val buf = ByteArray(32 * 1024)
        try {
            while (true) {
                val n = runInterruptible { input.read(buf) } // interruptible on cancellation
                if (n < 0) break
                // Zero-byte reads skip the decoder, and a null result from the decoder emits
                // nothing for that chunk.
                if (n > 0) decode(buf.copyOf(n))?.let { pipe.emit(it) }
            }
        } catch (t: Throwable) {
            ioFailure = t // EOF arrives as the `< 0` break above; anything thrown here is an I/O failure
        }
        // The stderr pump ends here, so its EOF or failure never changes the status or releases
        // resources.
        if (!isMain) return // only stdout owns the exit status / terminal status

        // stdout EOF = the shell channel ended. Wait briefly for SSHJ's exit status; best-effort.
        try {
            runInterruptible { (shell as Session.Command).join(2, TimeUnit.SECONDS) }
        } catch (_: Throwable) {
            // timed out / interrupted — fall back to whatever SSHJ has by now
        }
        // Any exception while reading the status yields null, which sends the decision below to
        // the connection checks.
        exitStatus = try { (shell as Session.Command).exitStatus } catch (_: Throwable) { null }

        // Without an exit status, a stream failure, a dead connection or the connection's
        // disconnect flag means the link dropped.
        val status = when {
            // Order matters: with closing checked first, a user close that races with a dropped
            // connection still ends as Closed(exitStatus) rather than Failed.
            closing -> SessionStatus.Closed(exitStatus)
            exitStatus != null -> SessionStatus.Closed(exitStatus)
            // For example, a read that threw with no exit status gives Failed(conn.lost()), while
            // a clean EOF on a connected client with no status falls through to Closed(null).
            ioFailure != null || !conn.client.isConnected || conn.disconnected.value ->
                SessionStatus.Failed(conn.lost())
            else -> SessionStatus.Closed(exitStatus)
        }

        // Release the channel/session/scope on every termination; each close is guarded since
        // the socket may already be gone.
        finish()
        // Publish last, so observers only react once the old resources are closed.
        _status.value = status
    }

    /** Close the channel, its session, and (if owned) the underlying connection, then stop the scope. */
    private fun finish() {
        runCatching { shell.close() }
        runCatching { session.close() }
        // The connection is closed only when this shell owns it; otherwise it stays open after the
        // shell ends.
        if (ownsConnection) conn.close()
        // Cancelling also interrupts a stderr pump still blocked in read. When the stdout pump
        // calls this itself, the status assignment after finish still runs, because a plain
        // assignment has no suspension point.
        scope.cancel()
    }

    override suspend fun write(bytes: ByteArray) {
        // Writes after a terminal status are dropped without error.
        if (_status.value.isTerminal) return
        val out = bridge.outbound(bytes)
        // Encoding happens outside the lock, and the lock keeps two concurrent writes from
        // interleaving their bytes on the channel.
        writeLock.withLock {
            try {
                // CancellationException must propagate (contract); swallow only real I/O failures.
                runInterruptible(Dispatchers.IO) { shell.outputStream.write(out); shell.outputStream.flush() }
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Throwable) {
                // The write hit a dead channel. Only surface it if this isn't a user close and we
                // aren't already in a terminal state.
                if (!closing && !_status.value.isTerminal) {
                    _status.value = SessionStatus.Failed(conn.lost())
                }
            }
        }
    }

    override suspend fun resize(cols: Int, rows: Int) {
        // Non-positive sizes and resizes after termination are ignored.
        if (_status.value.isTerminal || cols <= 0 || rows <= 0) return // pixel width/height are left at 0
        // Non-fatal: the pump observes the same channel death.
        runCatching { blockingCall { shell.changeWindowDimensions(cols, rows, 0, 0) } }
    }

    override suspend fun close() {
        closing = true
        // Closed is published before the teardown below, so observers see it at once. The pump,
        // finding closing set, also settles on Closed.
        if (!_status.value.isTerminal) _status.value = SessionStatus.Closed(exitStatus)
        blockingCall { finish() }
    }
}
