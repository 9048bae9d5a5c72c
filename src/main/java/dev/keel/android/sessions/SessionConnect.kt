/*
 * Turns a host into a running terminal connection for one session. First it resolves the host's
 * settings and gets the terminal size from main-thread setup, then picks a transport by protocol.
 * The transport is stored on the runtime, a receive coroutine is started, and the transport's
 * output is pumped into the session. Every outcome except cancellation ends up as the session's
 * state.
 */
package dev.keel.android.sessions

import dev.keel.core.KeelException
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import dev.keel.core.model.resolveHostSettings
import dev.keel.core.ssh.ConnectTarget
import dev.keel.core.telnet.TelnetTransport
import dev.keel.core.terminal.ReconnectPolicy
import dev.keel.core.terminal.ReconnectingTransport
import dev.keel.core.terminal.TerminalTransport

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Resolves the host's settings, opens the transport that fits its protocol and streams
 * the transport's output into the session. A failure becomes the session's state; the
 * log is flushed however the run ends.
 */
internal suspend fun CoroutineScope.connectSession(
    host: Host,
    rt: SessionManager.Runtime,
    manager: SessionManager,
    session: LiveSession,
    log: SessionLogStore.Writer?,
) {
    try {
        // Group settings apply only to saved hosts; an ad-hoc host resolves against an empty group
        // list.
        val settings =
            resolveHostSettings(host, if (rt.target is OpenTarget.Saved) manager.vault.groups() else emptyList())
        // Main-thread setup gives back the terminal's columns and rows.
        val (columns, rows) = withContext(Dispatchers.Main) { session.connectOnMain() }
        // FTP and local hosts never get a transport: their branches throw KeelException, which the
        // handler below turns into a Failed state.
        val transport: TerminalTransport =
            when (settings.protocol) {
                Protocol.SERIAL -> manager.usb.open(settings.serial)
                // A telnet host with no port set falls back to 23, and the terminal size from
                // main-thread setup is passed on.
                Protocol.TELNET ->
                    TelnetTransport.connect(
                        host = host.address,
                        port = settings.telnet.port ?: 23,
                        settings = settings.telnet,
                        cols = columns,
                        rows = rows,
                        network = manager.network,
                    )
                Protocol.SSH,
                Protocol.MOSH -> {
                    // Saved hosts connect by id, ad-hoc ones by value.
                    val tgt =
                        when (val target = rt.target) {
                            is OpenTarget.Saved -> ConnectTarget.Saved(target.hostId)
                            is OpenTarget.AdHoc -> ConnectTarget.AdHoc(target.host)
                        }
                    // The first open and every reconnect use the same opener.
                    val open: suspend () -> TerminalTransport = { manager.openTransport(tgt, session, rt) }
                    // Reconnect on drop unless the host turns it off.
                    if (settings.ssh.autoReconnect != false) {
                        // A null autoReconnect counts as on, because only an explicit false skips
                        // this wrapper; the opener is passed in here, not called. Its loop runs in
                        // this connect job, so every attempt's prompts carry the session's label
                        // and a retry or close that cancels the job ends it.
                        ReconnectingTransport(
                            scope = this,
                            policy = ReconnectPolicy(),
                            connect = open,
                        )
                    } else {
                        // With reconnect off, the opener runs once and its transport is used as
                        // is.
                        open()
                    }
                }
                Protocol.FTP ->
                    throw KeelException(
                        "NOT_SSH",
                        "${host.label} is an FTP host. It has files only, so it opens in the file browser, not in a terminal.",
                    )
                Protocol.LOCAL ->
                    throw KeelException(
                        "UNSUPPORTED",
                        "This host is a local terminal, which only the desktop app has. " +
                            "On Android, use SSH, Telnet or USB serial.",
                    )
            }
        // The transport is stored before the receive coroutine starts and before any output is
        // collected.
        rt.transport = transport
        // Runs beside the output pump.
        launch { connectReceive(transport, session, manager, rt) }
        // Suspends for as long as the output flow runs, and each item goes through the collector
        // built from rt, session and log.
        transport.output.collect(connectCollector(rt, session, log))
    } catch (e: CancellationException) {
        // Cancellation is passed on, not shown as a failure.
        throw e
    } catch (e: KeelException) {
        // The exception's own message and code are kept in the Failed state.
        session.setState(SessionState.Failed(e.message, e.code))
    } catch (e: Throwable) {
        // Any other error is mapped to a state by manager.failure.
        session.setState(manager.failure(e))
    } finally {
        // Runs on success, failure and cancellation alike; a null writer means there is nothing to
        // flush.
        log?.flush()
    }
}

/** Mirrors [transport]'s status onto [session] until the connect job ends (see [SessionStatusCollector]). */
internal suspend fun connectReceive(
    transport: TerminalTransport,
    session: LiveSession,
    manager: SessionManager,
    rt: SessionManager.Runtime,
) = SessionStatusCollectCoroutine(transport, session, manager, rt).invokeSuspend()

/** The collector taking the transport's output into [session] and the [log] (see [SessionOutputCollector]). */
internal fun connectCollector(
    rt: SessionManager.Runtime,
    session: LiveSession,
    log: SessionLogStore.Writer?,
): SessionOutputCollector = SessionOutputCollector(rt, session, log)
