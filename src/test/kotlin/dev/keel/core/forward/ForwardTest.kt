/*
 * Port forwards over a real MINA SSHD server: local, remote and dynamic (SOCKS, used as the proxy
 * of a second SSH connection) forwards carry bytes to a loopback echo server, and the manager
 * starts a saved rule and stops it once the rule is deleted.
 */
package dev.keel.core.forward

import dev.keel.core.model.ForwardType
import dev.keel.core.model.PortForward
import dev.keel.core.model.ProxySettings
import dev.keel.core.model.ProxyType
import dev.keel.core.model.SshSettings
import dev.keel.core.ssh.ConnectTarget
import dev.keel.core.ssh.MemoryDirectory
import dev.keel.core.ssh.SshConnection
import dev.keel.core.ssh.SshConnector
import dev.keel.core.ssh.TestPrompter
import dev.keel.core.ssh.TestSshd
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test gets its own server, connector, scope and echo server on ports the OS picks.
 */
class ForwardTest {
    private val sshd = TestSshd(password = "secret")
    /**
     * "h" is the directory entry that ConnectTarget.Saved("h") resolves to.
     */
    private val dir = MemoryDirectory().apply { hosts["h"] = sshd.host("h", SshSettings(password = "secret")) }
    private val connector = SshConnector(dir, TestPrompter())
    /**
     * SupervisorJob keeps one failed child from cancelling the others; the manager's work runs
     * here and ends in stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Port 0 lets the OS pick a free port, read back as echo.localPort; backlog 50; bound to
     * loopback only.
     */
    private val echo = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { server ->
        thread(isDaemon = true) {
            while (true) {
                // accept throws once stop closes the socket, which ends this loop.
                val s = runCatching { server.accept() }.getOrNull() ?: break
                // Each client gets its own daemon thread copying its input back until the client
                // closes; daemon threads do not keep the JVM alive.
                thread(isDaemon = true) { s.use { runCatching { it.getInputStream().copyTo(it.getOutputStream()) } } }
            }
        }
    }

    @After
    fun stop() {
        // The scope is cancelled first so the manager's jobs stop before the sockets they use are
        // closed.
        scope.cancel()
        echo.close()
        sshd.close()
    }

    private fun connect(): SshConnection = runBlocking { connector.connect(ConnectTarget.Saved("h")) }

    /** Sends a line through [port] and reads it back. */
    private fun roundTrip(port: Int): String = Socket("127.0.0.1", port).use { s ->
        s.getOutputStream().write("ping\n".toByteArray())
        // Reads exactly the five bytes of "ping\n"; readNBytes blocks until five arrive or the
        // stream ends, so a short reply gives a shorter string and fails the comparison.
        String(s.getInputStream().readNBytes(5))
    }

    /**
     * Specs ask for port 0, so this returns the port the forward actually bound, after asserting
     * it is RUNNING.
     */
    private fun start(conn: SshConnection, spec: ForwardSpec) =
        runBlocking { conn.startForward(spec) }.status.value.also { assertEquals(ForwardState.RUNNING, it.state) }.boundPort!!

    @Test
    fun localAndRemoteCarryBytes() = connect().use { conn ->
        val local = start(conn, ForwardSpec(ForwardType.LOCAL, bindPort = 0, destHost = "127.0.0.1", destPort = echo.localPort))
        assertEquals("ping\n", roundTrip(local))
        // The remote forward binds on the test server's side; that server listens on this machine,
        // so its port is reachable at 127.0.0.1.
        val remote = start(conn, ForwardSpec(ForwardType.REMOTE, bindPort = 0, destHost = "127.0.0.1", destPort = echo.localPort))
        assertEquals("ping\n", roundTrip(remote))
    }

    @Test
    fun dynamicForwardServesSocks() = connect().use { conn ->
        val socks = start(conn, ForwardSpec(ForwardType.DYNAMIC, bindPort = 0))
        // Counts tunnels before the proxied connection, so the later check shows the second
        // connection went through the SOCKS forward.
        val tunnels = sshd.tunnels.get()
        // The proxy port is the dynamic forward's bound port.
        dir.hosts["p"] = sshd.host("p", SshSettings(password = "secret", proxy = ProxySettings(ProxyType.SOCKS5, "127.0.0.1", socks)))
        // The command's output proves the proxied session works end to end.
        runBlocking { connector.connect(ConnectTarget.Saved("p")).use { assertEquals("ok\n", it.exec("echo ok").stdout) } }
        assertTrue(sshd.tunnels.get() > tunnels)
    }

    @Test
    fun managerStartsAndPrunes() = runBlocking {
        val manager = ForwardManager(connector, scope)
        dir.forwards["f"] = PortForward(id = "f", hostId = "h", bindPort = 0, destHost = "127.0.0.1", destPort = echo.localPort)
        val started = manager.start("f")
        assertEquals(ForwardState.RUNNING, started.state)
        assertEquals("ping\n", roundTrip(started.boundPort!!))
        dir.forwards.remove("f")
        // pruneDeleted stops forwards whose rule is gone from the directory; the status stays in
        // the map as STOPPED, since getValue would throw on a missing key.
        manager.pruneDeleted()
        assertEquals(ForwardState.STOPPED, manager.statuses.value.getValue("f").state)
    }
}
