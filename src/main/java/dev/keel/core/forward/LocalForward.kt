/*
 * Runs a local port forward. It checks the destination, binds a server socket, and then a
 * dedicated accept thread hands each client to the executor. The executor task opens a direct SSH
 * connection and splices the two together. Accepted sockets are kept in a set so release can close
 * them, and every opened() is paired with a closedOne() when that connection ends or fails.
 */
package dev.keel.core.forward

import dev.keel.core.KeelException
import dev.keel.core.ssh.KeelIo
import dev.keel.core.ssh.SshConnection
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * Local port forward (ssh -L): listen on a local port and tunnel each
 * connection to [spec.destHost]:[spec.destPort] via a direct channel.
 * Only inbound client sockets are tracked.
 */
class LocalForward(
    conn: SshConnection,
    spec: ForwardSpec,
    id: String,
) : BaseForward(conn, spec, id) {
    private var server: ServerSocket? = null
    /**
     * A concurrent set, because the accept thread adds to it, executor tasks remove from it and
     * release iterates over it, all possibly at once.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()

    fun start() {
        // The destination checks run before binding, so an incomplete spec never leaves a port
        // open.
        val destHost = spec.destHost?.takeIf { it.isNotBlank() }
            ?: throw KeelException("INVALID", "Enter the destination host for this local forward.")
        val destPort = spec.destPort
            ?: throw KeelException("INVALID", "Enter the destination port for this local forward.")
        server = try {
            ServerSocket().apply {
                // Lets the port be rebound soon after an earlier listener on it closed. The 64
                // passed to bind is the listen backlog.
                reuseAddress = true
                try {
                    bind(InetSocketAddress(InetAddress.getByName(spec.bindAddress), spec.bindPort), 64)
                } catch (e: Exception) {
                    runCatching { close() }
                    throw e
                }
            }
        } catch (e: Exception) {
            throw bindError(spec, e)
        }
        // localPort is the port actually bound. A bindPort of 0 therefore reports the
        // system-chosen port, which also names the thread, for example keel-fwd-L40123.
        running(server!!.localPort)
        KeelIo.thread("keel-fwd-L${server!!.localPort}") {
            while (!stopped) {
                val client = try {
                    server!!.accept()
                } catch (e: IOException) {
                    return@thread // socket closed during stop
                }
                sockets.add(client)
                opened()
                KeelIo.executor.execute {
                    try {
                        val clientStreams = client.inputStream to client.outputStream
                        val direct = conn.client.newDirectConnection(destHost, destPort)
                        splice(
                            clientStreams,
                            direct.inputStream to direct.outputStream,
                            listOf(client, direct),
                        ) {
                            sockets.remove(client)
                            closedOne()
                        }
                    } catch (e: Exception) {
                        // If the direct connection cannot be opened, the client is closed and
                        // dropped, and closedOne balances the earlier opened().
                        runCatching { client.close() }
                        sockets.remove(client)
                        closedOne()
                    }
                }
            }
        }
    }

    override fun release() {
        // Closing the server makes the blocked accept throw, so the accept thread returns. Closing
        // each client socket ends its splice, which then runs its own cleanup.
        runCatching { server?.close() }
        sockets.forEach { runCatching { it.close() } }
    }
}
