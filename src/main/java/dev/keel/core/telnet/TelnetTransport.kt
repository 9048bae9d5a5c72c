/*
 * Runs an interactive telnet session. connect builds and dials a TelnetClient with its option
 * handlers, then wraps it in an instance whose init starts a reader coroutine. The reader copies
 * socket bytes through a charset decoder into an output pipe, answers login prompts on the way,
 * and sets the final Closed or Failed status when it ends. write and resize send data only while
 * the status is live, and a mutex serializes writes. The closing flag, status flow and scope are
 * shared by the reader, write and close, and close sets closing before disconnecting so the
 * reader's resulting error is not reported as a dropped connection.
 */
package dev.keel.core.telnet

import dev.keel.core.KeelException
import dev.keel.core.model.TelnetSettings
import dev.keel.core.net.LocalNetwork
import dev.keel.core.net.LocalNetworkDeniedException
import dev.keel.core.net.NetErrors
import dev.keel.core.net.NetworkAccessGate
import dev.keel.core.ssh.blockingCall
import dev.keel.core.terminal.CharsetBridge
import dev.keel.core.terminal.OutputPipe
import dev.keel.core.terminal.SessionStatus
import dev.keel.core.terminal.TerminalTransport

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset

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

import org.apache.commons.net.telnet.EchoOptionHandler
import org.apache.commons.net.telnet.SuppressGAOptionHandler
import org.apache.commons.net.telnet.TelnetClient
import org.apache.commons.net.telnet.TelnetCommand
import org.apache.commons.net.telnet.TelnetOption
import org.apache.commons.net.telnet.TerminalTypeOptionHandler
import org.apache.commons.net.telnet.WindowSizeOptionHandler

/**
 * A telnet session over a TCP socket using Apache Commons Net's TelnetClient.
 *
 * Option negotiation (terminal type, echo, suppress-go-ahead and NAWS window size) is handled by
 * Commons Net's option handlers; [resize] sends updated window sizes once NAWS is negotiated.
 *
 * Receive reads the client's blocking socket stream and hands each chunk to an [OutputPipe], which
 * collectors read through [output].
 *
 * Constructed only via [connect].
 */
class TelnetTransport private constructor(
    private val client: TelnetClient,
    private val label: String,
    private val settings: TelnetSettings?,
    charset: Charset,
) : TerminalTransport {
    /**
     * Only close sets this. The pump and write read it from other threads, so it is volatile; it
     * separates an error caused by our own teardown from a lost connection.
     */
    @Volatile private var closing = false

    // Decoupled receive: the pump writes into [pipe]; collectors only read it (TerminalTransport.output).
    private val pipe = OutputPipe()
    override val output: Flow<ByteArray> = pipe.output
    /**
     * Starts as Connected because an instance exists only after connect succeeded. It then moves
     * to Closed or Failed, after which write and resize do nothing.
     */
    private val _status = MutableStateFlow<SessionStatus>(SessionStatus.Connected)
    override val status: StateFlow<SessionStatus> = _status.asStateFlow()
    /**
     * One bridge serves both directions: the pump decodes inbound bytes and write converts
     * outbound ones.
     */
    private val bridge = CharsetBridge(charset)
    /**
     * Both the pump's own ending and close cancel this scope, which also stops any auto-login
     * write still pending.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keeps user input and auto-login answers, which run in separate coroutines, from interleaving
     * their bytes on the stream.
     */
    private val writeLock = Mutex()

    // Automatic telnet login: answer "login:"/"Password:" prompts from the saved credentials, using
    // a small rolling tail of the inbound text (prompts may span chunks).
    private var sentUser = false
    /**
     * These flags and the tail are touched only by autoLogin, which runs solely inside the pump
     * coroutine, so they are never accessed concurrently.
     */
    private var sentPassword = false
    private val tail = StringBuilder()

    init {
        scope.launch { pump() } // reader: wait for a collector, then copy → pipe
    }

    private suspend fun pump() {
        pipe.awaitSubscriber() // attach before the first byte → nothing lost
        val stream = client.inputStream
        val inbound = bridge.newInbound() // inbound decoder kept across chunks
        val buf = ByteArray(16 * 1024)
        var errored = false
        try {
            while (true) {
                // Interruptible blocking read, so cancelling the scope can stop a read stuck on a silent server.
                val n = runInterruptible { stream.read(buf) }
                when {
                    n < 0 -> break // server closed the stream → clean EOF
                    n == 0 -> Unit // nothing read, nothing to emit
                    else -> {
                        // The read buffer is reused on every pass, so each emitted chunk is copied
                        // out before the next read overwrites it.
                        val chunk = buf.copyOf(n)
                        // Prompt matching sees the raw bytes before decoding, so it does not
                        // depend on the session charset.
                        autoLogin(chunk) // answer login prompts from saved credentials
                        // A null result from the decoder emits nothing for this chunk.
                        inbound(chunk)?.let { pipe.emit(it) }
                    }
                }
            }
        } catch (_: Exception) {
            // This also catches the cancellation thrown out of runInterruptible when close cancels
            // the scope; closing is already true then, so the result is Closed.
            errored = !closing // an unexpected drop, not our own teardown
        }
        _status.value =
            if (errored) {
                SessionStatus.Failed(KeelException("DISCONNECTED", "The Telnet connection to $label was lost."))
            } else {
                SessionStatus.Closed()
            }
        // Reader is done: disconnect here too.
        runCatching { client.disconnect() }
        scope.cancel()
    }

    /** Watch for a login/password prompt in the inbound stream and answer with the saved credentials. */
    private suspend fun autoLogin(chunk: ByteArray) {
        // Empty strings count as missing, so a blank saved password never triggers a reply.
        val user = settings?.username?.takeIf { it.isNotEmpty() }
        val pass = settings?.password?.takeIf { it.isNotEmpty() }
        // Once every available credential has been sent, the tail stops growing and matching is
        // skipped.
        if ((user != null && !sentUser) || (pass != null && !sentPassword)) {
            tail.append(String(chunk, Charsets.ISO_8859_1)) // one char per byte
            // Only the last 256 chars are kept; at 300 chars, for example, the first 44 are
            // dropped. That is still enough to hold a prompt split across chunks.
            if (tail.length > 256) tail.delete(0, tail.length - 256)
            // The regexes are anchored with $, so trimming lets a prompt followed by a space, such
            // as "Password: ", still match.
            val t = tail.toString().trimEnd()
            when {
                // The user branch is tested first. If both prompts sit in the tail, only the user
                // name is sent, and clearing the tail makes the password wait for a fresh prompt.
                user != null && !sentUser && USER_PROMPT.containsMatchIn(t) -> {
                    sentUser = true
                    tail.clear() // consume the prompt so it is never answered twice
                    // Launched rather than awaited so the pump keeps reading. The UTF-8 bytes
                    // still go through write, so the bridge conversion and the lock both apply.
                    scope.launch { write("$user\r".toByteArray()) }
                }
                pass != null && !sentPassword && PASS_PROMPT.containsMatchIn(t) -> {
                    sentPassword = true
                    tail.clear()
                    scope.launch { write("$pass\r".toByteArray()) }
                }
            }
        }
    }

    /**
     * Writes the converted bytes and flushes them at once, one writer at a time.
     */
    override suspend fun write(bytes: ByteArray) {
        if (_status.value.isTerminal) return
        // Conversion happens outside the lock, so only the socket I/O is serialized.
        val converted = bridge.outbound(bytes)
        writeLock.withLock {
            try {
                runInterruptible(Dispatchers.IO) {
                    client.outputStream.write(converted)
                    client.outputStream.flush()
                }
            } catch (_: Exception) {
                // Socket died mid-write: flip to Failed here unless we are closing ourselves.
                if (!closing) _status.value = SessionStatus.Failed(KeelException("DISCONNECTED", "The Telnet connection to $label was lost."))
            }
        }
    }

    /**
     * Sends the new window size to the server as a NAWS subnegotiation
     * (NAWS <width16> <height16>, with 0xFF bytes in the dimensions doubled), but only if NAWS is
     * locally enabled. Best-effort: failures are swallowed and the status is left to the pump.
     */
    override suspend fun resize(cols: Int, rows: Int) {
        // NAWS carries unsigned 16-bit sizes, so zero or negative values are dropped.
        if (_status.value.isTerminal || cols <= 0 || rows <= 0) return
        runCatching {
            blockingCall {
                if (client.getLocalOptionState(TelnetOption.WINDOW_SIZE)) {
                    val name = buildList {
                        add(TelnetOption.WINDOW_SIZE)
                        // Each size becomes a high byte and a low byte. cols=300, rows=24 gives 1,
                        // 44, 0, 24; cols=255 gives 0, 255, and that 255 is then doubled. Sizes
                        // above 65535 lose their high bits to the masking.
                        for (b in intArrayOf((cols shr 8) and 0xFF, cols and 0xFF, (rows shr 8) and 0xFF, rows and 0xFF)) {
                            add(b)
                            if (b == TelnetCommand.IAC) add(TelnetCommand.IAC) // double IAC inside subnegotiation data
                        }
                    }
                    client.sendSubnegotiation(name.toIntArray())
                }
            }
        }
    }

    /**
     * Repeat calls are harmless here: status is set only if it is not already terminal, and
     * disconnect errors are swallowed.
     */
    override suspend fun close() {
        closing = true // before disconnect, so the pump's late failure reads as our own teardown
        if (!_status.value.isTerminal) _status.value = SessionStatus.Closed() // assign BEFORE disconnect
        // Disconnect shuts the socket, so the reader's blocking read fails and the pump ends.
        runCatching { blockingCall { client.disconnect() } }
        // If disconnect did not already end the pump's read, this cancellation interrupts it. The
        // pump then sees closing and finishes with Closed.
        scope.cancel()
    }

    companion object {
        /**
         * Connects with [cols] x [rows] as the initial NAWS size; [resize] keeps the remote in step
         * as they change. Throws [KeelException] with "CONNECT_FAILED" or "TIMEOUT" if the server
         * can't be reached.
         */
        suspend fun connect(
            host: String,
            port: Int = 23,
            settings: TelnetSettings? = null,
            cols: Int = 80,
            rows: Int = 24,
            term: String = "xterm-256color",
            charset: Charset = Charsets.UTF_8,
            connectTimeoutMs: Int = 20_000,
            label: String = host,
            network: NetworkAccessGate = NetworkAccessGate.ALLOW,
            interactive: Boolean = true,
        ): TelnetTransport {
            // Check the raw dial against the network access gate first.
            network.check(host, port, interactive, false)
            val client =
                TelnetClient(term).apply {
                    // Commons Net handler flags are initLocal, initRemote, acceptLocal,
                    // acceptRemote. Terminal type and NAWS are offered or accepted on our side,
                    // echo is accepted from the server, and suppress-go-ahead is offered and
                    // accepted both ways.
                    addOptionHandler(TerminalTypeOptionHandler(term, false, false, true, false))
                    addOptionHandler(EchoOptionHandler(false, false, false, true))
                    addOptionHandler(SuppressGAOptionHandler(true, true, true, true))
                    addOptionHandler(WindowSizeOptionHandler(cols, rows, true, false, true, false))
                    // This bounds only the TCP connect. No read timeout is set here, so a silent
                    // server holds the pump until close.
                    connectTimeout = connectTimeoutMs
                }
            // The first lambda disconnects the client as cleanup for the blocking connect.
            try {
                // The specific exceptions below are IOException subclasses, so they must be caught
                // before the general IOException branch.
                blockingCall({ runCatching { client.disconnect() } }) { client.connect(host, port) }
            } catch (e: UnknownHostException) {
                throw KeelException("CONNECT_FAILED", NetErrors.cantResolve(host), e)
            } catch (e: ConnectException) {
                throw KeelException("CONNECT_FAILED", NetErrors.refused(host, port, "Telnet"), e)
            } catch (e: SocketTimeoutException) {
                throw KeelException("TIMEOUT", NetErrors.timedOut(host, port), e)
            } catch (e: IOException) {
                // Only when the gate is restricted does an IOException that looks like a
                // local-network block become LocalNetworkDeniedException.
                if (network.restricted && LocalNetwork.looksBlocked(e)) {
                    throw LocalNetworkDeniedException(host, cause = e)
                }
                throw KeelException("CONNECT_FAILED", "Could not connect to $host:$port: ${e.message}", e)
            }
            // The constructor's init starts the pump at once; it then waits until something
            // collects output.
            return TelnetTransport(client, label, settings, charset)
        }

        // Prompt matchers: "login:", "Username:" or "User Name:" (optional whitespace before the
        // colon); the password prompt is "Password:". Case-insensitive.
        private val USER_PROMPT = Regex("(login|username|user name)\\s*:$", RegexOption.IGNORE_CASE)
        /**
         * With the trimming above, a tail ending "Password: " matches, but one ending "Password:
         * wrong" does not.
         */
        private val PASS_PROMPT = Regex("password\\s*:$", RegexOption.IGNORE_CASE)
    }
}
