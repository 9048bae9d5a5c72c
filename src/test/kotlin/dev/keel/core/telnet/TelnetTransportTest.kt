/*
 * The telnet transport against a small telnet peer on loopback: it asks "login:" and
 * "Password:", which the transport answers from the host's settings, then echoes input back.
 */
package dev.keel.core.telnet

import dev.keel.core.model.TelnetSettings
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test

/** Reads one line of data, skipping telnet option negotiation (IAC cmd opt); the app's telnet tests use it too. */
fun InputStream.line(): String {
    val sb = StringBuilder()
    while (true) {
        when (val b = read()) {
            -1, '\r'.code, '\n'.code -> if (sb.isNotEmpty() || b == -1) return sb.toString()
            0xFF -> { read(); read() }
            0 -> Unit
            else -> sb.append(b.toChar())
        }
    }
}

class TelnetTransportTest {
    @Test
    fun autoLoginThenEcho() = runBlocking {
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            server.accept().use { s ->
                val input = s.getInputStream()
                val out = s.getOutputStream()
                out.write("login: ".toByteArray())
                val user = input.line()
                out.write("Password: ".toByteArray())
                val pass = input.line()
                out.write("\r\nhello $user/$pass\r\n".toByteArray())
                out.write("echo:${input.line()}\r\n".toByteArray())
            }
        }
        val t = TelnetTransport.connect("127.0.0.1", server.localPort, TelnetSettings(username = "bob", password = "pw"))
        val seen = t.output.runningFold("") { acc, b -> acc + String(b) }
        withTimeout(10_000) {
            seen.first { "hello bob/pw" in it }
            t.write("typed\r".toByteArray())
            seen.first { "echo:typed" in it }
        }
        t.close()
        server.close()
    }
}
