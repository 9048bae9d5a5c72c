package dev.keel.core.ssh

import dev.keel.core.KeelException
import dev.keel.core.net.LocalNetwork
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Base64

/**
 * Pure protocol logic for the three supported proxies, run over a pair of streams. Each handshake
 * function performs the proxy's handshake and leaves the stream carrying the tunneled connection.
 */
object ProxyHandshake {
    private fun InputStream.readFully(n: Int): ByteArray {
        val b = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = read(b, off, n - off)
            if (r < 0) throw EOFException("the proxy closed the connection")
            off += r
        }
        return b
    }

    /** RFC 1928: no-auth, or RFC 1929 username/password. [user] null or empty means no credentials. */
    @Throws(KeelException::class, IOException::class)
    fun socks5(input: InputStream, out: OutputStream, host: String, port: Int, user: String?, pass: String?) {
        val auth = !user.isNullOrEmpty()
        out.write(if (auth) byteArrayOf(0x05, 0x02, 0x00, 0x02) else byteArrayOf(0x05, 0x01, 0x00))
        out.flush()
        val resp = input.readFully(2)
        if (resp[0] != 0x05.toByte()) throw proxyError("The proxy is not a SOCKS5 server.")
        when (resp[1].toInt() and 0xFF) {
            0x00 -> Unit
            0x02 -> {
                if (!auth) throw proxyError("The SOCKS5 proxy requires a username and password. Add them to the proxy settings.")
                val u = user!!.toByteArray(Charsets.UTF_8)
                val p = (pass ?: "").toByteArray(Charsets.UTF_8)
                out.write(byteArrayOf(0x01, u.size.toByte()) + u + byteArrayOf(p.size.toByte()) + p)
                out.flush()
                if (input.readFully(2)[1] != 0x00.toByte()) {
                    throw proxyError("The SOCKS5 proxy rejected the username or password.")
                }
            }
            else -> throw proxyError("The SOCKS5 proxy accepts none of the offered login methods.")
        }
        // CONNECT by domain name so the proxy resolves the host.
        val h = host.toByteArray(Charsets.UTF_8)
        if (h.size > 255) throw proxyError("Host name too long for SOCKS5.")
        out.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, h.size.toByte()) + h + byteArrayOf((port shr 8).toByte(), port.toByte()))
        out.flush()
        val r = input.readFully(4)
        if (r[1] != 0x00.toByte()) {
            val reason = when (r[1].toInt() and 0xFF) {
                0x01 -> "general failure"
                0x02 -> "connection not allowed by ruleset"
                0x03 -> "network unreachable"
                0x04 -> "host unreachable"
                0x05 -> "connection refused"
                0x06 -> "TTL expired"
                0x07 -> "command not supported"
                0x08 -> "address type not supported"
                else -> "error ${r[1].toInt() and 0xFF}"
            }
            throw proxyError("The SOCKS5 proxy could not reach $host:$port ($reason).")
        }
        // Drain the bound address so the stream is positioned at the tunneled data.
        when (r[3].toInt()) {
            0x01 -> input.readFully(4 + 2)
            0x04 -> input.readFully(16 + 2)
            0x03 -> {
                val n = input.readFully(1)[0].toInt() and 0xFF
                input.readFully(n + 2)
            }
            else -> throw proxyError("The SOCKS5 proxy sent an invalid reply.")
        }
    }

    /** SOCKS4a. No password support. */
    @Throws(KeelException::class, IOException::class)
    fun socks4(input: InputStream, out: OutputStream, host: String, port: Int, user: String?) {
        // Send the IP when the host is already an IPv4 literal (read without a lookup); otherwise
        // 0.0.0.1 with the domain appended (the SOCKS4a extension) so the proxy resolves it.
        val ipv4 = LocalNetwork.literal(host)?.takeIf { it.address.size == 4 }?.address
        val u = (user ?: "").toByteArray(Charsets.UTF_8)
        val req = byteArrayOf(0x04, 0x01, (port shr 8).toByte(), port.toByte()) +
            (ipv4 ?: byteArrayOf(0, 0, 0, 1)) + u + 0.toByte() +
            (if (ipv4 == null) host.toByteArray(Charsets.UTF_8) + 0.toByte() else ByteArray(0))
        out.write(req)
        out.flush()
        val r = input.readFully(8) // VN(0), CD, then port and address
        if ((r[1].toInt() and 0xFF) != 0x5A) {
            throw proxyError("The SOCKS4 proxy refused the connection to $host:$port (code ${r[1].toInt() and 0xFF}).")
        }
    }

    /** HTTP CONNECT. [user] null or empty means no Proxy-Authorization. */
    @Throws(KeelException::class, IOException::class)
    fun httpConnect(input: InputStream, out: OutputStream, host: String, port: Int, user: String?, pass: String?) {
        val target = if (host.contains(':')) "[$host]:$port" else "$host:$port"
        val req = buildString {
            append("CONNECT $target HTTP/1.1\r\nHost: $target\r\n")
            if (!user.isNullOrEmpty()) {
                val cred = Base64.getEncoder().encodeToString("$user:${pass ?: ""}".toByteArray(Charsets.UTF_8))
                append("Proxy-Authorization: Basic $cred\r\n")
            }
            append("\r\n")
        }
        out.write(req.toByteArray(Charsets.ISO_8859_1))
        out.flush()

        // Read the status line and headers up to the blank line, one byte at a time so no tunneled
        // bytes are over-consumed.
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0) throw proxyError("The HTTP proxy closed the connection.")
            head.append(b.toChar())
            if (head.length > 16_384) throw proxyError("The HTTP proxy sent an oversized reply.")
        }
        val statusLine = head.lineSequence().first()
        val code = statusLine.split(' ').getOrNull(1)?.toIntOrNull()
        when (code) {
            200 -> Unit
            407 -> throw proxyError("The HTTP proxy requires a login (407). Add the username and password to the proxy settings.")
            else -> throw proxyError("The HTTP proxy refused CONNECT to $target (${statusLine.trim()}).")
        }
    }
}
