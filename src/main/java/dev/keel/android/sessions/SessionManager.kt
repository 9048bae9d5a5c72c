/*
 * Keeps the ordered list of open terminal sessions and, for each, a private runtime that holds its
 * transport, input channel, window size and connect job. open resolves the host's merged settings,
 * builds the session and its runtime, then starts an input pump and a resize forwarder in the
 * session's own scope before connecting. connectSession opens the transport that fits the protocol,
 * maps the transport's status onto the session state, and feeds output to the session bridge and the
 * optional log. retry reuses the
 * same runtime, so both pumps carry on with whichever transport is current. close removes the
 * session, closes its input, then closes the transport and cancels the session scope.
 */
package dev.keel.android.sessions

import dev.keel.android.data.SettingsRepository
import dev.keel.android.prompts.PromptContext
import dev.keel.android.serial.UsbSerialManager
import dev.keel.core.KeelException
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import dev.keel.core.model.ResolvedSettings
import dev.keel.core.model.resolveHostSettings
import dev.keel.core.net.NetworkAccessGate
import dev.keel.core.snippets.SnippetVars
import dev.keel.core.ssh.AuthPrompter
import dev.keel.core.ssh.ConnectTarget
import dev.keel.core.ssh.RemoteFolder
import dev.keel.core.ssh.RemoteFolderAnswer
import dev.keel.core.ssh.SshConnection
import dev.keel.core.ssh.SshConnector
import dev.keel.core.ssh.SshShell
import dev.keel.core.ssh.Validation
import dev.keel.core.terminal.ReconnectingTransport
import dev.keel.core.terminal.SessionStatus
import dev.keel.core.terminal.TerminalTransport
import dev.keel.core.vault.VaultStore
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.FileNotFoundException
import java.util.HashMap
import java.util.HashSet
import java.util.UUID

/**
 * Owns the open terminal sessions. A session is a [LiveSession] (what the UI
 * observes) paired with an internal [Runtime] (the current transport and its
 * coroutine scope), which a retry reconnects in place.
 *
 * Each session's work runs in its own scope and stops when the session is closed.
 */
class SessionManager(
    internal val vault: VaultStore,
    internal val connector: SshConnector,
    internal val prompter: AuthPrompter,
    internal val usb: UsbSerialManager,
    private val settings: SettingsRepository,
    private val logs: SessionLogStore,
    internal val network: NetworkAccessGate = NetworkAccessGate.ALLOW,
) {

    /**
     * Manager-wide scope for work that must outlive one session's scope, such as the
     * last-connected stamp and the teardown in close, which cancels the session scope itself. The
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Kept in tab order and only ever replaced whole through update.
     */
    private val _sessions = MutableStateFlow<List<LiveSession>>(emptyList())
    val sessions: StateFlow<List<LiveSession>> = _sessions.asStateFlow()

    /**
     * Null when no session is open, for example after the last tab is closed.
     */
    private val _activeId = MutableStateFlow<String?>(null)
    val activeId: StateFlow<String?> = _activeId.asStateFlow()

    /**
     * Keyed by session id. It is a plain HashMap, so every access is wrapped in
     * synchronized(runtimes). Entries are added in open and removed only in close.
     */
    private val runtimes = HashMap<String, Runtime>()

    // Session ids whose host already got its last-connected stamp.
    private val markedConnected = HashSet<String>()

    fun setActive(id: String) { _activeId.value = id }

    /**
     * Scans the current snapshot, so it returns null as soon as close has filtered the session
     * out.
     */
    fun get(id: String): LiveSession? = _sessions.value.firstOrNull { it.info.id == id }

    /**
     * Open a session against a host and begin connecting. Connection failures
     * surface via [LiveSession.state]; throws only if a saved host no longer
     * exists, its protocol is unknown, or it is a files-only (FTP) host.
     */
    @Throws(KeelException::class, FileNotFoundException::class)
    fun open(target: OpenTarget): LiveSession {
        // A saved target is read fresh from the vault, so the session uses the host as stored now;
        // a missing id throws NO_HOST before anything is created.
        val host = when (target) {
            is OpenTarget.Saved -> vault.hosts().firstOrNull { it.id == target.hostId }
                ?: throw KeelException("NO_HOST", "That host no longer exists.")
            is OpenTarget.AdHoc -> target.host
        }
        // Merged settings: a saved host inherits from its groups; an ad-hoc host has none.
        val groups = if (target is OpenTarget.Saved) vault.groups() else emptyList()
        val cfg = resolveHostSettings(host, groups)
        // A non-null unknownProtocol is turned into the thrown error, named by the label or by the
        // address when the label is blank.
        cfg.unknownProtocol?.let {
            throw Validation.unknownProtocol(
                host.label.ifBlank { host.address }, it,
            )
        }
        // Files-only (FTP) hosts have no terminal; they open in the file browser.
        if (cfg.protocol == Protocol.FTP) {
            throw KeelException(
                "NOT_SSH",
                (host.label.ifBlank { host.address }) +
                    " is an FTP host. It has files only, so it opens in the file " +
                    "browser, not in a terminal.",
            )
        }
        val protocol = cfg.protocol

        // The id is a random UUID, so two sessions to the same host never share runtime entries.
        // The title falls back from label to address to "Serial", so a serial host with neither
        // still gets a tab name.
        val info = SessionInfo(
            id = UUID.randomUUID().toString(),
            title = titleOf(host),
            subtitle = describe(host, cfg),
            hostId = (target as? OpenTarget.Saved)?.hostId,
            protocol = protocol,
            accent = cfg.terminal.color,
            themeId = cfg.terminal.themeId,
            fontSize = cfg.terminal.fontSize?.toInt(),
        )

        // Unlimited capacity means trySend from the LiveSession callback never fails for lack of
        // room; after close it fails, and the result is ignored.
        val input = Channel<ByteArray>(Channel.UNLIMITED)
        // Clamps the user setting, e.g. 10 becomes 100 and 100000 becomes 50000.
        val scrollback = settings.settings.value.terminal.scrollback.coerceIn(100, 50_000)
        val live = LiveSession(info, scrollback) { bytes -> input.trySend(bytes) }
        live.applyCursorStyle(settings.settings.value.terminal.cursorStyle)
        // One handler for every coroutine this session launches: a crash there is
        // surfaced on the session instead of silently killing its scope.
        val handler = CoroutineExceptionHandler { _, throwable ->
            live.setState(failure(throwable))
        }
        // Size starts at 80x24 until the first resize call; connectTo reads whatever value is
        // current when it opens the shell.
        val rt = Runtime(
            target = target,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + handler),
            input = input,
            size = MutableStateFlow(80 to 24),
        )
        // Registered before the session is published, so resize, retry and sshConnection find the
        // runtime as soon as the session is visible.
        synchronized(runtimes) { runtimes[info.id] = rt }

        _sessions.update { it + live }
        _activeId.value = info.id

        // Per-session transcript log, when the host's settings ask for one.
        val logger = if (cfg.logSessions) logs.begin(info.title, info.hostId) else null

        // Input pump: terminal keystrokes → the current transport.
        rt.scope.launch {
            // Ends only when close closes the channel. The transport is re-read for every chunk,
            // so after a retry keystrokes reach the new one. While it is null, bytes are dropped,
            // and write errors are swallowed so one failed write doesn't stop the pump.
            for (bytes in input) {
                val t = rt.transport
                if (t != null) {
                    runCatching { t.write(bytes) }
                }
            }
        }

        // Window size: forward every resize to the current transport.
        rt.scope.launch {
            // A resize made while no transport is attached isn't forwarded, but the latest size is
            // still picked up by connectTo when the shell opens.
            rt.size.collect { (cols, rows) ->
                rt.transport?.let { t -> runCatching { t.resize(cols, rows) } }
            }
        }

        connect(live, rt, host, logger)
        return live
    }

    /** A tab's title: the label, else the address, else "Serial". */
    private fun titleOf(host: Host) = host.label.ifBlank { host.address.ifBlank { "Serial" } }

    /** A tab's subtitle from the host's merged settings. */
    private fun describe(host: Host, cfg: ResolvedSettings) =
        describe(host, cfg.protocol, cfg.ssh.username, cfg.ssh.port, cfg.telnet.port, cfg.serial.baudRate)

    private fun describe(host: Host, protocol: Protocol, user: String?, sshPort: Int?, telnetPort: Int?, baud: Int?): String =
        when (protocol) {
            // Shows 115200 when no baud rate is set.
            Protocol.SERIAL -> "Serial · ${baud ?: 115_200} baud"
            // The port is appended only when set and not 23, e.g. 2323 gives "telnet host:2323".
            Protocol.TELNET -> "telnet ${host.address}${telnetPort?.takeIf { it != 23 }?.let { ":$it" }.orEmpty()}"
            else -> buildString {
                if (!user.isNullOrBlank()) append(user).append('@')
                append(host.address)
                if (sshPort != null && sshPort != 22) append(':').append(sshPort)
            }
        }

    /** (Re)connect. Cancels any connect job still running for this session. */
    private fun connect(live: LiveSession, rt: Runtime, host: Host, log: SessionLogStore.Writer?) {
        // Without this cancel, an earlier connect job could keep collecting output and feed the
        // same bridge twice.
        rt.connectJob?.cancel()
        live.setState(SessionState.Connecting)
        // PromptContext puts the session title into the connect coroutine's context, so code
        // reading it during the connect sees this session. The status watcher connectSession
        // starts is a child of this job, so cancelling it (retry, close) stops the watcher too.
        rt.connectJob = rt.scope.launch(PromptContext(live.info.title)) {
            connectSession(host, rt, this@SessionManager, live, log)
        }
    }

    /** Connects an SSH [target] and opens its shell for [live] (see [SessionTransportOpener]). */
    internal suspend fun openTransport(target: ConnectTarget, live: LiveSession, rt: Runtime): TerminalTransport =
        SessionTransportOpener(this, target, live, rt)()

    /** Changes into a saved host's start folder, once per session. */
    internal fun goToStartDir(live: LiveSession, rt: Runtime) {
        val saved = rt.target as? OpenTarget.Saved ?: return
        val startDir = saved.startDir ?: return
        // The flag lives in the reused runtime and is set before the launch, so neither a repeated
        // Connected nor a retry sends a second cd.
        if (rt.startDirSent) return
        rt.startDirSent = true
        rt.scope.launch {
            // Quoted so the folder name reaches the shell as one literal argument.
            val quoted = "'" + startDir.replace("'", "'\\''") + "'"
            // E.g. a folder named it's becomes 'it'\''s'. It is written through the bridge, the
            // same path keystrokes take.
            live.bridge.writeInput("cd $quoted\r".toByteArray())
        }
    }

    fun move(id: String, to: Int) {
        _sessions.update { list ->
            val from = list.indexOfFirst { it.info.id == id }
            if (from < 0) {
                list
            } else {
                val moved = list.toMutableList()
                val session = moved.removeAt(from)
                // The target index is clamped after removal, e.g. moving the first of three
                // sessions to 5 puts it at index 2, the end. An unknown id leaves the list
                // unchanged.
                moved.add(to.coerceIn(0, moved.size), session)
                moved
            }
        }
    }

    /** Stamps the saved host's last-connected time, once per session. */
    internal fun markConnected(live: LiveSession) {
        val hostId = live.info.hostId ?: return
        // add returns false when the id is already present, which limits the stamp to once per
        // session.
        val added = synchronized(markedConnected) { markedConnected.add(live.info.id) }
        if (!added) return
        // Runs on the manager scope so closing the session right away doesn't cancel the stamp;
        // vault errors are ignored.
        scope.launch {
            runCatching {
                val host = vault.hosts().firstOrNull { it.id == hostId }
                if (host != null) {
                    vault.upsert(host.copy(lastConnectedAt = System.currentTimeMillis()))
                }
            }
        }
    }

    /**
     * A KeelException keeps its own message and code. Anything else gets code ERROR and a message
     * naming the class, e.g. an IOException with message "timeout" gives "The connection failed
     * (IOException: timeout). Check the address...".
     */
    internal fun failure(e: Throwable): SessionState.Failed = when (e) {
        is KeelException -> SessionState.Failed(e.message, e.code)
        else -> SessionState.Failed(
            "The connection failed (${e.javaClass.simpleName}${e.message?.let { ": $it" }.orEmpty()})." +
                " Check the address and your network, then tap Retry.",
            "ERROR",
        )
    }

    internal fun map(st: SessionStatus): SessionState = when (st) {
        is SessionStatus.Connecting -> SessionState.Connecting
        is SessionStatus.Authenticating -> SessionState.Authenticating
        is SessionStatus.Connected -> SessionState.Connected
        is SessionStatus.Reconnecting -> SessionState.Reconnecting(st.attempt, st.inMillis)
        is SessionStatus.Closed -> SessionState.Closed(st.exitCode)
        is SessionStatus.Failed -> SessionState.Failed(st.error.message, st.error.code)
    }

    /** Reconnect a failed session in place — same tab, fresh transport, scrollback kept. */
    fun retry(id: String) {
        val live = get(id) ?: return
        val rt = synchronized(runtimes) { runtimes[id] } ?: return
        // An ad-hoc target reuses its stored host. A saved one is re-read, and a vault error
        // counts as an empty list, so it also ends in NO_HOST.
        val host = when (val target = rt.target) {
            is OpenTarget.AdHoc -> target.host
            is OpenTarget.Saved -> runCatching { vault.hosts() }.getOrDefault(emptyList())
                .firstOrNull { h -> h.id == target.hostId }
                ?: run {
                    // The saved host is gone, so there is nothing to reconnect to.
                    live.setState(
                        SessionState.Failed(
                            "${live.info.title} was deleted (here or on another device), so this " +
                                "session can't connect again. Close it and connect to another host.",
                            "NO_HOST",
                        ),
                    )
                    return
                }
        }
        // The tab's title and subtitle follow the host as it is now (an edited port, say).
        val groups = if (rt.target is OpenTarget.Saved) runCatching { vault.groups() }.getOrDefault(emptyList()) else emptyList()
        val cfg = resolveHostSettings(host, groups)
        live.info = live.info.copy(title = titleOf(host), subtitle = describe(host, cfg))
        // Tear the old transport down; a fresh one gets attached.
        val prior = rt.transport; rt.transport = null
        rt.scope.launch { runCatching { prior?.close() } }
        // Writes a dim marker into the kept scrollback so the user can see where the old
        // connection ended.
        live.bridge.feed("\r\n\u001B[2m— reconnecting —\u001B[0m\r\n".toByteArray())
        // A null writer means output after a retry is not added to the transcript log.
        connect(live, rt, host, null)
    }

    /**
     * The live SSH connection behind a session, or null unless its transport is an
     * SSH shell whose connection is up.
     */
    fun sshConnection(id: String): SshConnection? {
        val rt = synchronized(runtimes) { runtimes[id] } ?: return null
        val t = rt.transport ?: return null
        // A reconnecting transport wraps the shell that is currently active.
        val active = (t as? ReconnectingTransport)?.active ?: t
        val shell = active as? SshShell ?: return null
        val conn = shell.connection
        return conn.takeIf { it.isConnected }
    }

    /** Looks up the remote working folder of an SSH session (see [RemoteFolder]). */
    suspend fun remoteFolder(id: String): RemoteFolderAnswer {
        val conn = sshConnection(id)
            ?: return RemoteFolderAnswer(
                reason = "the terminal isn't connected",
            )
        return RemoteFolder.lookup(conn, id)
    }

    fun resize(id: String, cols: Int, rows: Int) {
        // An unknown id is ignored. StateFlow doesn't emit a value equal to the current one, so
        // repeating the same size sends no resize.
        synchronized(runtimes) { runtimes[id] }?.size?.value = cols to rows
    }

    /**
     * Types a snippet into a connected session. Returns the reason on failure, or
     * null once it was sent.
     */
    fun sendSnippet(id: String, script: String, autoRun: Boolean): String? {
        val live = get(id)
            ?: return "That session was closed, so the snippet wasn't sent."
        // Only the exact Connected state passes; Connecting, Reconnecting and Failed all refuse
        // the snippet.
        if (live.state.value != SessionState.Connected) {
            return "${live.info.title} isn't connected, so the snippet wasn't sent. " +
                "Run it again once it is."
        }
        live.bridge.writeInput(
            SnippetVars.payload(script, bracketedPaste = false, autoRun = autoRun)
                .toByteArray(),
        )
        return null
    }

    fun close(id: String) {
        val live = get(id) ?: return
        val rt = synchronized(runtimes) { runtimes.remove(id) }
        // Where the closed tab sat, so its neighbour takes over if it was active.
        val closedAt = _sessions.value.indexOfFirst { it.info.id == id }
        _sessions.update { it.filterNot { s -> s.info.id == id } }
        if (_activeId.value == id) {
            val remaining = _sessions.value
            _activeId.value = remaining.getOrNull(closedAt.coerceAtMost(remaining.lastIndex))?.info?.id
        }
        live.bridge.close()
        if (rt != null) {
            // Closing the channel ends the input pump's loop.
            rt.input.close()
            // Teardown runs on the manager scope because it cancels the session scope and must not
            // be cancelled along with it.
            scope.launch {
                runCatching { rt.transport?.close() }
                rt.scope.cancel()
            }
        }
    }

    fun closeAll() {
        // Ids are copied first because each close replaces the list being read.
        _sessions.value.map { it.info.id }.forEach(::close)
    }

    /**
     * Fields are volatile because the connect coroutines write them while the pumps and callers on
     * other threads read them.
     */
    internal class Runtime(
        val target: OpenTarget,
        val scope: CoroutineScope,
        val input: Channel<ByteArray>,
        val size: MutableStateFlow<Pair<Int, Int>>,
        @Volatile var transport: TerminalTransport? = null,
        @Volatile var connectJob: Job? = null,
        @Volatile var lastOutput: Long = 0L,
        @Volatile var startDirSent: Boolean = false,
    )
}
