/*
 * Runs a local SOCKS listener whose accept thread hands each client socket to the shared executor.
 * `handle` reads the version byte and delegates to `socks4` or `socks5`, which parse the
 * destination and return a deferred reply writer. It then dials that destination through the SSH
 * client, reports success or failure, and relays bytes both ways. Accepted sockets are tracked in
 * `sockets` and counted by `opened`; both the handler's error path and the relay's completion
 * callback untrack the socket and call `closedOne`. `release`, called by the base class on stop or
 * failure, closes the listener and every tracked socket.
 */
package dev.keel.core.forward

import dev.keel.core.ssh.KeelIo
import dev.keel.core.ssh.SshConnection
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * Dynamic (`-D`) forwarding: a local SOCKS server. Supports SOCKS5 (CONNECT,
 * NO AUTH, IPv4/IPv6/domain) and SOCKS4/4a. The client's requested destination
 * is dialed remotely over a direct connection.
 */
class DynamicForward(
    conn: SshConnection,
    spec: ForwardSpec,
    id: String,
) : BaseForward(conn, spec, id) {

    private lateinit var server: ServerSocket
    /**
     * A concurrent set, because the accept thread adds sockets and handler threads remove them
     * while `release` may be iterating.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()

    fun start() {
        // If bind fails, the half-built socket is closed before rethrowing, and the outer catch
        // wraps the error via `bindError`, so `running` is never reached.
        server = try {
            ServerSocket().apply {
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
        // Reports the port actually bound, so a `bindPort` of 0 shows the port the OS chose.
        running(server.localPort)
        KeelIo.thread("${server.localPort}") {
            while (!stopped) {
                // Closing `server` in `release` makes `accept` throw, which ends this thread.
                val s = try { server.accept() } catch (_: IOException) { return@thread }
                sockets.add(s)
                opened()
                KeelIo.executor.execute { handle(s) }
            }
        }
    }

    private fun handle(s: Socket) {
        try {
            // A 30-second read timeout bounds the handshake; it is reset to 0 before relaying so
            // idle tunnels stay open.
            s.soTimeout = 30_000
            val input = DataInputStream(s.getInputStream())
            val out = s.getOutputStream()
            val (host, port, reply) = when (input.readUnsignedByte()) {
                4 -> socks4(input, out)
                5 -> socks5(input, out)
                else -> throw IOException("not a SOCKS request")
            }
            // On a dial failure the client gets a failure reply first; then the outer catch closes
            // and untracks the socket.
            val channel = try {
                conn.client.newDirectConnection(host, port)
            } catch (e: Exception) {
                reply.invoke(false); throw e
            }
            reply.invoke(true)
            s.soTimeout = 0
            splice(input to out, channel.inputStream to channel.outputStream, listOf(s, channel)) {
                sockets.remove(s); closedOne()
            }
        } catch (_: Exception) {
            runCatching { s.close() }; sockets.remove(s); closedOne()
        }
    }

    /** RFC 1928 handshake + CONNECT request parse. Returns (host, port, reply writer). */
    private fun socks5(input: DataInputStream, out: java.io.OutputStream): Triple<String, Int, (Boolean) -> Unit> {
        val nMethods = input.readUnsignedByte()
        val methods = ByteArray(nMethods); input.readFully(methods)
        // If NO AUTH (0x00) is not among the offered methods, the client gets 0xFF, meaning no
        // acceptable method.
        if (0x00.toByte() !in methods.indices.map { methods[it] }) {
            out.write(byteArrayOf(5, 0xFF.toByte())); out.flush()
            throw IOException("no acceptable auth")
        }
        out.write(byteArrayOf(5, 0x00)); out.flush() // no auth selected

        val head = ByteArray(4); input.readFully(head) // VER CMD RSV ATYP
        // Reply code 0x07 means command not supported.
        if (head[1] != 0x01.toByte()) { out.write(byteArrayOf(5, 0x07, 0, 1, 0, 0, 0, 0, 0, 0)); out.flush(); throw IOException("only CONNECT is supported") }
        val host = when (head[3].toInt()) {
            0x01 -> { val b = ByteArray(4); input.readFully(b); InetAddress.getByAddress(b).hostAddress }
            0x04 -> { val b = ByteArray(16); input.readFully(b); InetAddress.getByAddress(b).hostAddress }
            // Domain names are length-prefixed, and ISO-8859-1 maps each byte to one char.
            0x03 -> { val len = input.readUnsignedByte(); val b = ByteArray(len); input.readFully(b); String(b, Charsets.ISO_8859_1) }
            else -> throw IOException("bad address type")
        }
        // The port is big-endian, so bytes 0x01 0xBB give 443.
        val port = input.readUnsignedShort()
        // The reply waits for the dial outcome; 0x05 signals connection refused.
        return Triple(host, port) { ok ->
            // VER REP RSV ATYP=1 BND.ADDR(0.0.0.0) BND.PORT(0)
            out.write(byteArrayOf(5, if (ok) 0x00 else 0x05, 0, 1, 0, 0, 0, 0, 0, 0)); out.flush()
        }
    }

    /** SOCKS4/4a CONNECT. */
    private fun socks4(input: DataInputStream, out: java.io.OutputStream): Triple<String, Int, (Boolean) -> Unit> {
        val cmd = input.readUnsignedByte()
        val port = input.readUnsignedShort()
        val ipBytes = ByteArray(4); input.readFully(ipBytes)
        while (input.readUnsignedByte() != 0) { /* userid, ignored */ }
        // SOCKS4a: 0.0.0.x with x!=0 → a hostname follows.
        val host = if (ipBytes[0] == 0.toByte() && ipBytes[1] == 0.toByte() && ipBytes[2] == 0.toByte() && ipBytes[3] != 0.toByte()) {
            buildString { while (true) { val c = input.readUnsignedByte(); if (c == 0) break; append(c.toChar()) } }
        } else InetAddress.getByAddress(ipBytes).hostAddress
        // The command is checked only after the whole request is read; 0x5B means rejected and
        // 0x5A means granted.
        if (cmd != 1) { out.write(byteArrayOf(0, 0x5B, 0, 0, 0, 0, 0, 0)); out.flush(); throw IOException("only CONNECT is supported") }
        return Triple(host, port) { ok ->
            out.write(byteArrayOf(0, if (ok) 0x5A else 0x5B, 0, 0, 0, 0, 0, 0)); out.flush()
        }
    }

    /**
     * Closing each tracked socket unblocks its pending handshake read or relay.
     */
    override fun release() {
        runCatching { server.close() }
        sockets.forEach { s -> runCatching { s.close() } }
    }
}
