/*
 * Holds one authenticated SSH session, reached through a chain of clients that runs from the entry
 * hop to the target, and builds shells, one-off commands, SFTP, port forwards and authorized_keys
 * updates on top of it. Every feature opens its channels on the last client in the chain. A single
 * disconnected flag is set by any hop's transport listener or by close, and isConnected reads it.
 * Background work runs in a per-session scope that close cancels before it tears down the hops
 * from the target back to the entry.
 */
package dev.keel.core.ssh

import dev.keel.core.KeelException
import dev.keel.core.forward.ActiveForward
import dev.keel.core.forward.ForwardSpec
import dev.keel.core.forward.Forwarders
import dev.keel.core.keys.SshKeys
import dev.keel.core.model.ForwardType
import dev.keel.core.net.LocalNetwork
import dev.keel.core.net.LocalNetworkDeniedException
import dev.keel.core.sftp.SftpSession
import dev.keel.core.snippets.SnippetVars
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.connection.channel.direct.PTYMode

/**
 * A live, authenticated SSH session to a [ResolvedTarget] (which may be reached via one or more
 * hops). Provides PTY shells, `exec`, SFTP, forwarding, and key push.
 */
class SshConnection internal constructor(
    val target: ResolvedTarget,
    /** Hop chain, entry → target. The last element is the target's own session. */
    private val chain: List<SSHClient>,
    private val hostKey: HostKeyInfo?,
    private val connector: SshConnector,
    /** The algorithms negotiated for this session, if known. */
    val algorithms: NegotiatedAlgorithms? = null,
) : AutoCloseable {

    /** True when this session negotiated a hybrid **post-quantum** key exchange. */
    val isPostQuantum: Boolean get() = HybridKex.isPostQuantum(algorithms?.kex)

    /**
     * Only ever set to true: by a transport listener on any hop or by close. Nothing resets it, so
     * a dropped connection object is not reused.
     */
    private val _disconnected = MutableStateFlow(false)
    val disconnected: StateFlow<Boolean> = _disconnected.asStateFlow()

    /** The target session (last hop). */
    val client: SSHClient get() = chain.last()

    /** The accepted target host key's fingerprint, if any. */
    val hostKeyFingerprint: String? get() = hostKey?.fingerprint

    /** The accepted target host key's type, if known. */
    val hostKeyType: String? get() = hostKey?.keyType

    /** The server's version string, if available. */
    val serverVersion: String? get() = runCatching { client.transport.serverVersion }.getOrNull()

    /**
     * Per-session scope for background work; cancelled on close. A [SupervisorJob], so one failing
     * child doesn't cancel the rest.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A listener goes on every hop, not just the target, because losing any jump host also cuts
     * off the tunneled target session.
     */
    init {
        // Reflect transport-level disconnects (network drop, server closed) on `disconnected`.
        chain.forEach { hop ->
            hop.transport.setDisconnectListener { _, _ -> _disconnected.value = true }
        }
    }

    /**
     * True only when the flag is unset, every hop still reports connected, and the target finished
     * authentication.
     */
    val isConnected: Boolean get() = !_disconnected.value && chain.all { it.isConnected } && client.isAuthenticated

    internal val connectorRef: SshConnector get() = connector

    /**
     * A missing charset name means UTF-8, and a name that Charset.forName rejects also falls back
     * to UTF-8 instead of failing the caller.
     */
    internal fun charset(): Charset =
        runCatching { Charset.forName(target.ssh.charset ?: "UTF-8") }.getOrDefault(Charsets.UTF_8)

    /** The error reported when the connection has dropped. */
    internal fun lost(): KeelException =
        KeelException("DISCONNECTED", "The connection to ${target.label} was lost.")

    /**
     * Open an interactive [SshShell] with a PTY as described by [options].
     * Environment variables are applied best-effort (the server may deny them; the shell
     * still opens). If [options] ask for it and the target has a startup snippet, the snippet is
     * written into the shell after open.
     */
    suspend fun openShell(
        options: ShellOptions = ShellOptions(),
        ownsConnection: Boolean = false,
        prompter: AuthPrompter = NonInteractivePrompter,
    ): SshShell {
        // Env precedence: per-host first, then caller overrides. Validate names, drop bad ones.
        val base = target.ssh.env ?: emptyMap()
        // With Map plus, the right side wins on duplicate keys, so a caller's value replaces the
        // host's value for the same name. Unsafe names are dropped after merging, so an override
        // cannot bring one back.
        val merged = (base + options.env).filterKeys { Validation.isSafeEnvKey(it) }
        val (session, shell) = blockingCall {
            val s = client.startSession()
            try {
                // Each variable is set inside its own runCatching, so a server refusal skips only
                // that variable.
                merged.forEach { (k, v) -> runCatching { s.setEnvVar(k, v) } }
                // Pixel sizes are 0, so only the column and row counts are sent. VERASE is mapped
                // to 127, which makes the erase key send DEL.
                s.allocatePTY(options.term, options.cols, options.rows, 0, 0, mapOf(PTYMode.VERASE to 127))
                s to s.startShell()
            } catch (t: Throwable) {
                // Closes the half-built session before rethrowing, so a failed PTY or shell
                // request does not leave an open channel behind.
                runCatching { s.close() }; throw t
            }
        }
        val ssh = SshShell(this, session, shell, ownsConnection, charset())
        // Startup snippet: fill in its placeholders through the prompter (if it has any) and feed it
        // to the shell. When the user cancels the parameter form it doesn't run at all (the shell
        // stays open).
        val startupSnippet = target.startupSnippet
        // Only runs when the caller asked for it and the target has a startup snippet. Otherwise
        // the shell is returned untouched.
        if (options.runStartupSnippet && startupSnippet != null) {
            val vars = SnippetVars.parse(startupSnippet.script)
            // A script with no placeholders skips the prompt entirely.
            val values = if (vars.isEmpty()) {
                emptyMap()
            } else {
                // A null answer means the form was cancelled, so the open shell is returned
                // without the snippet being written.
                prompter.variables(
                    VariablesRequest(
                        title = "Startup snippet \"${startupSnippet.label}\"",
                        message = "Fill in the values for this snippet.",
                        variables = vars,
                        description = startupSnippet.description,
                        script = startupSnippet.script,
                        autoRun = startupSnippet.autoRun,
                    ),
                ) ?: return ssh     // cancelled the parameter form → don't run it
            }
            // A null autoRun counts as true here, so only an explicit false passes false.
            val filled = SnippetVars.payload(
                SnippetVars.fill(startupSnippet.script, values),
                false,
                startupSnippet.autoRun != false,
            )
            // Encoded with the same session charset the shell was built with.
            ssh.write(filled.toByteArray(charset()))
        }
        return ssh
    }

    /**
     * Run [command] once on the target without a PTY and capture its output.
     *
     * The command is sent verbatim; callers must escape user-controlled arguments themselves.
     *
     * @param maxOutputBytes cap on each stream (stdout and stderr separately). 4 MiB default.
     * @param onOutput streamed chunks (`true` = stderr) as the command runs; null for the classic
     * capture-to-completion result.
     */
    suspend fun exec(
        command: String,
        timeoutMs: Long = 60_000L,
        maxOutputBytes: Int = 4 * 1024 * 1024,
        onOutput: ((Boolean, String) -> Unit)? = null,
    ): ExecResult = blockingCall {
        // Each call gets its own channel, and use closes it even when reading fails.
        val session = client.startSession()
        session.use {
            val cmd = session.exec(command)
            val charset = charset()
            val stderrBuf = ByteArrayOutputStream()
            // Stderr is read on its own thread while stdout is read here, so both pipes keep
            // draining. Reading one after the other could stall a command that fills the unread
            // pipe.
            val stderrReader = KeelIo.thread("keel-exec-stderr") {
                drain(cmd.errorStream, stderrBuf, maxOutputBytes) { onOutput?.invoke(true, String(it, charset)) }
            }
            val stdoutBuf = ByteArrayOutputStream()
            // Blocks on this thread until stdout reaches end of stream.
            drain(cmd.inputStream, stdoutBuf, maxOutputBytes) { onOutput?.invoke(false, String(it, charset)) }
            // Each join gets the full timeoutMs, so the total wait after stdout ends can reach
            // twice that value.
            stderrReader.join(timeoutMs)
            cmd.join(timeoutMs, TimeUnit.MILLISECONDS)
            ExecResult(
                stdout = String(stdoutBuf.toByteArray(), charset),
                stderr = String(stderrBuf.toByteArray(), charset),
                exitCode = cmd.exitStatus,
            )
        }
    }

    /** Reads [input] to its end; at most [max] bytes are kept in [out], and [heard] gets a copy of each chunk read. */
    private fun drain(input: InputStream, out: ByteArrayOutputStream, max: Int, heard: (ByteArray) -> Unit = {}) {
        // Reads in 16 KiB chunks.
        val buf = ByteArray(16 * 1024)
        while (true) {
            // A read error is treated like end of stream, so draining stops quietly instead of
            // throwing.
            val n = runCatching { input.read(buf) }.getOrDefault(-1)
            if (n < 0) return
            // Keeps only what fits under the cap. With max at 4 MiB and 100 bytes of room left, a
            // 16 KiB chunk adds 100 bytes. Later chunks are still read and passed to heard, so the
            // stream is always consumed to its end.
            if (out.size() < max) out.write(buf, 0, minOf(n, max - out.size()))
            // The copy is trimmed to n bytes so the callback sees exactly what was read. Callback
            // errors are swallowed so they cannot stop the drain.
            runCatching { heard(buf.copyOf(n)) }
        }
    }

    /** Open an SFTP session. */
    suspend fun openSftp(): SftpSession =
        SftpSession(blockingCall { client.newSFTPClient() }, this)

    /** Start a local/remote/dynamic forward riding the shared session. */
    @Throws(LocalNetworkDeniedException::class)
    suspend fun startForward(spec: ForwardSpec, forwardId: String = "", interactive: Boolean = true): ActiveForward {
        // Local exposure policy applies to REMOTE forwards (the app listens locally) and to a
        // local/dynamic forward bound beyond loopback (reachable from the LAN).
        when (spec.type) {
            // For a remote forward the app connects out to the destination, so that host and port
            // are checked with listen = false. A blank destination skips the check, and a missing
            // port is passed as 0.
            ForwardType.REMOTE -> {
                val dest = spec.destHost?.takeIf { it.isNotBlank() }
                if (dest != null) connector.network.check(dest, spec.destPort ?: 0, interactive = interactive, listen = false)
            }
            ForwardType.LOCAL, ForwardType.DYNAMIC -> {
                // Only a non-loopback bind is checked, with listen = true, because only that
                // makes the listener reachable from other machines.
                if (!isLoopbackBind(spec.bindAddress))
                    connector.network.check(spec.bindAddress, spec.bindPort, interactive = interactive, listen = true)
            }
        }
        // Reached only if the policy check did not throw.
        return Forwarders.start(this, spec, forwardId)
    }

    /** True when [address] is a loopback address (or blank/localhost — which default to loopback). */
    private fun isLoopbackBind(address: String): Boolean {
        return address.isBlank() || address.equals("localhost", true) ||
            LocalNetwork.literal(address)?.isLoopbackAddress == true
    }

    /**
     * Append [publicKey] (OpenSSH one-liner text) to the target's `~/.ssh/authorized_keys` via a
     * single shell script; nothing is added when the key is already there.
     *
     * The server must allow shell commands and have a POSIX shell.
     */
    @Throws(KeelException::class)
    suspend fun pushKey(publicKey: String): PushKeyResult {
        // Parsing first means a malformed key fails here, before anything is sent to the server.
        val keyInfo = SshKeys.parsePublicKey(publicKey)
        // Don't install a post-quantum key on a server that won't accept it.
        if (keyInfo.sshType == "ssh-mldsa44-ed25519") {
            // If the server's signature algorithm list cannot be read, null is passed on and
            // refusesPqKeys decides.
            val algos = runCatching { client.transport.serverSignatureAlgorithms }.getOrNull()
            if (WeakCrypto.refusesPqKeys(algos))
                throw KeelException("KEY_TYPE_UNSUPPORTED",
                    "The key was not installed on ${target.who}. This server doesn’t accept post-quantum keys (ssh-mldsa44-ed25519): it needs OpenSSH 10.6 or later. Update the server, or until then use an RSA key of 3072 bits or more for it.")
        }
        // Keep the key on a single line; single quotes are escaped by q().
        val cleanLine = publicKey.trim().replace("[\\r\\n]".toRegex(), " ")
        // Uses umask 077 and explicit chmods to keep the directory and file private. grep -F
        // matches the base64 body as a fixed string, so the key's comment does not matter. A
        // missing trailing newline is added first so the new key starts on its own line. The
        // printed markers report the outcome.
        val script = ("""
            umask 077
            d="${'$'}HOME/.ssh"; f="${'$'}d/authorized_keys"
            mkdir -p "${'$'}d" && chmod 700 "${'$'}d" && touch "${'$'}f" && chmod 600 "${'$'}f" || { echo KEEL_FAILED; exit 1; }
            if grep -qF ${q(keyInfo.base64)} "${'$'}f"; then echo KEEL_PRESENT; exit 0; fi
            if [ -s "${'$'}f" ] && [ -n "${'$'}(tail -c 1 "${'$'}f")" ]; then echo >> "${'$'}f"; fi
            printf '%s\n' ${q(cleanLine)} >> "${'$'}f" && echo KEEL_ADDED
        """).trimIndent()
        // The whole script is single-quoted into one sh -c argument, so the remote login shell
        // passes it unchanged to a POSIX sh.
        val r = exec("sh -c ${q(script)}")
        val who = target.who
        return when {
            // KEEL_ADDED is tested first. Any output without either marker, including KEEL_FAILED,
            // lands in the error branch.
            r.stdout.contains("KEEL_ADDED") -> PushKeyResult(added = true, message = "Key added to ~/.ssh/authorized_keys on $who.")
            r.stdout.contains("KEEL_PRESENT") -> PushKeyResult(added = false, message = "The key is already in ~/.ssh/authorized_keys on $who.")
            else -> {
                // Only the last non-blank stderr line is shown. For example, stderr "x\nPermission
                // denied\n" gives ": Permission denied", and empty stderr gives ".".
                val tail = r.stderr.trim().lines().lastOrNull()?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "."
                throw KeelException("PUSH_KEY_FAILED", "Could not update ~/.ssh/authorized_keys on $who$tail The server needs a POSIX shell for this.")
            }
        }
    }

    /** Single-quote a value for a remote shell line, escaping embedded single quotes. */
    private fun q(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    override fun close() {
        // The flag is set before anything is torn down, so observers see the connection as lost at
        // once.
        _disconnected.value = true
        scope.cancel()
        // Disconnect from the target back to the first hop.
        for (hop in chain.reversed()) {
            runCatching { hop.disconnect() }
        }
    }
}
