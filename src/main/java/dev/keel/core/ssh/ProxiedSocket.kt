/*
 * Connects to the configured proxy rather than the target, then runs the handshake for the chosen
 * proxy type toward the target address. The connect timeout also bounds handshake reads. Any
 * handshake failure closes the socket before the error leaves connect, so no half-open tunnel is
 * handed back.
 */
package dev.keel.core.ssh

import dev.keel.core.KeelException
import dev.keel.core.model.ProxySettings
import dev.keel.core.model.ProxyType
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress

/**
 * A socket that reaches its endpoint through a proxy.
 *
 * `connect` opens a connection to the proxy instead of the endpoint, then performs the SOCKS5, SOCKS4
 * or HTTP `CONNECT` handshake for the requested address. Afterwards the socket is used as if it were
 * connected directly. Failures are reported as proxy errors.
 */
internal class ProxiedSocket(private val proxy: ProxySettings) : Socket() {

    @Throws(IOException::class)
    override fun connect(endpoint: SocketAddress, timeout: Int) {
        // The endpoint must be an InetSocketAddress, because any other kind makes this cast throw.
        val target = endpoint as InetSocketAddress
        val host = proxy.host?.takeIf { it.isNotBlank() }
        val port = proxy.port
        // Settings are checked before any network work, so a missing host, a missing port or a
        // port of zero or below fails at once.
        if (host == null || port == null || port <= 0)
            throw proxyError("The proxy needs a host and port. Edit the host and fill in the proxy settings.")

        try {
            super.connect(InetSocketAddress(host, port), timeout)
        } catch (e: IOException) {
            throw proxyError("Could not reach the proxy $host:$port: ${e.message ?: e.javaClass.simpleName}.")
        }

        // The handshake uses the connect timeout as its read timeout; the original one is restored
        // afterwards unless the socket was closed.
        val original = soTimeout
        // A timeout of zero leaves the existing read timeout in place for the handshake.
        if (timeout > 0) soTimeout = timeout
        try {
            val inbound = super.getInputStream()
            val outbound = super.getOutputStream()
            when (proxy.type) {
                // hostString gives the name the target was built with, or its literal address,
                // without a reverse lookup.
                ProxyType.SOCKS5 -> ProxyHandshake.socks5(
                    inbound, outbound, target.hostString, target.port, proxy.username, proxy.password,
                )

                // SOCKS4 is given a username only and takes no password.
                ProxyType.SOCKS4 -> ProxyHandshake.socks4(
                    inbound, outbound, target.hostString, target.port, proxy.username,
                )

                ProxyType.HTTP -> ProxyHandshake.httpConnect(
                    inbound, outbound, target.hostString, target.port, proxy.username, proxy.password,
                )

                else -> throw proxyError("Unsupported proxy type ${proxy.type}.")
            }
        } catch (e: KeelException) {
            // Already a user-facing error: close the half-open tunnel and pass it on.
            close()
            throw e
        } catch (e: IOException) {
            close()
            throw proxyError("Proxy $host:$port failed: ${e.message ?: e.javaClass.simpleName}.")
        } finally {
            // Setting soTimeout on a closed socket throws, which would replace the error already
            // being thrown from the try.
            if (!isClosed) soTimeout = original
        }
    }

}
