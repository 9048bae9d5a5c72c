/*
 * Asks the SSH server to listen on a port and, for each connection it accepts there, opens a TCP
 * socket from this machine to the configured destination and pipes bytes both ways. start() checks
 * the destination, builds the per-connection listener, then binds. release() cancels that binding
 * and closes every socket still tracked. The socket set is shared between listener callbacks and
 * release(), so it is a concurrent set.
 */
package dev.keel.core.forward

import dev.keel.core.KeelException
import dev.keel.core.ssh.SshConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import net.schmizz.sshj.connection.channel.forwarded.ConnectListener
import net.schmizz.sshj.connection.channel.forwarded.RemotePortForwarder

/** Listen on a remote host port, pipe to a destination reachable from here. */
internal class RemoteForward(conn: SshConnection, spec: ForwardSpec, id: String) : BaseForward(conn, spec, id) {
    private var bound: RemotePortForwarder.Forward? = null
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()

    fun start() {
        // ifBlank turns an empty or whitespace-only host into null, so it fails the same way a
        // missing host does.
        val destHost = spec.destHost?.ifBlank { null }
            ?: throw KeelException("INVALID", "Enter the destination host for this remote forward.")
        val destPort = spec.destPort
            ?: throw KeelException("INVALID", "Enter the destination port for this remote forward.")
        val listener = ConnectListener { chan ->
            opened()
            val socket = Socket()
            try {
                // Uses a 10-second connect timeout. The socket is tracked only once it connects.
                socket.connect(InetSocketAddress(destHost, destPort), 10_000)
                sockets.add(socket)
                // The channel is confirmed only after the destination is reached. If the connect
                // fails, the channel is closed unconfirmed instead.
                chan.confirm()
                // The callback passed to splice untracks the socket and calls closedOne().
                splice(
                    socket.getInputStream() to socket.getOutputStream(),
                    chan.getInputStream() to chan.getOutputStream(),
                    listOf(socket, chan),
                ) { sockets.remove(socket); closedOne() }
            } catch (_: Exception) {
                // Both ends are closed and closedOne() is called, so a failed attempt still
                // follows its opened() with closedOne().
                runCatching { socket.close() }
                runCatching { chan.close() }
                closedOne()
            }
        }
        val fwd = try {
            conn.client.remotePortForwarder.bind(
                RemotePortForwarder.Forward(spec.bindAddress, spec.bindPort),
                listener
            )
        } catch (e: Exception) {
            throw KeelException(
                "FORWARD_BIND",
                "The server refused to listen on ${spec.bindAddress}:${spec.bindPort} " +
                    "(${e.message}). The port may be in use, or the server disallows remote " +
                    "forwarding (AllowTcpForwarding / GatewayPorts).",
                e
            )
        }
        // Kept so release() can cancel exactly this binding.
        bound = fwd
        // Reports the port held by the Forward that bind returned.
        running(fwd.port)
    }

    override fun release() {
        // Cancels the binding before closing sockets. Each step is wrapped in runCatching, so one
        // failure doesn't skip the rest.
        bound?.let { runCatching { conn.client.remotePortForwarder.cancel(it) } }
        sockets.forEach { runCatching { it.close() } }
    }
}
