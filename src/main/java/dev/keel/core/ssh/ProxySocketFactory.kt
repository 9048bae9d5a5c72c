/*
 * Each overload builds its socket from the same proxy settings; the host and address overloads
 * connect it straight away with a timeout argument of 0.
 */
package dev.keel.core.ssh

import dev.keel.core.model.ProxySettings
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Routes the library's TCP connections through the configured proxy; each socket it creates is a
 * [ProxiedSocket].
 */
class ProxySocketFactory(private val proxy: ProxySettings) : SocketFactory() {
    /**
     * Returns an unconnected socket; every other overload starts from this one.
     */
    override fun createSocket(): Socket = ProxiedSocket(proxy)
    /**
     * The host name stays unresolved, so no local lookup happens here and the name is passed on as
     * given.
     */
    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int) = createSocket().apply { connect(InetSocketAddress.createUnresolved(host, port), 0) }
    /**
     * The local address and port are ignored.
     */
    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int) = createSocket(host, port)
    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int) = createSocket().apply { connect(InetSocketAddress(host, port), 0) }
    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int) = createSocket(address, port)
}
