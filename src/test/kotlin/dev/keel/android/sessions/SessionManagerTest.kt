/*
 * Terminal sessions as the app opens them (SessionManager over a real VaultStore): an SSH session to
 * Apache MINA SSHD on 127.0.0.1 signed in through UiAuthPrompter's pending prompts; a telnet session
 * to a small telnet peer, recorded to a log that lists, reads back without escape codes and deletes;
 * a failed session retried in place;
 * a USB serial session through the usb-serial stand-in and Robolectric's USB shadows.
 */
package dev.keel.android.sessions

import android.app.Application
import android.content.ContextWrapper
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import dev.keel.android.KeelTestRunner
import dev.keel.android.data.SettingsRepository
import dev.keel.android.prompts.PendingPrompt
import dev.keel.android.prompts.UiAuthPrompter
import dev.keel.android.serial.UsbSerialManager
import dev.keel.core.model.Host
import dev.keel.core.model.Protocol
import dev.keel.core.model.SerialSettings
import dev.keel.core.model.TelnetSettings
import dev.keel.core.ssh.HostKeyDecision
import dev.keel.core.ssh.SecretAnswer
import dev.keel.core.ssh.SshConnector
import dev.keel.core.ssh.TestSshd
import dev.keel.core.ssh.VaultDirectory
import dev.keel.core.vault.PasswordKeyWrapper
import dev.keel.core.vault.ScryptCost
import dev.keel.core.vault.VaultStore
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(KeelTestRunner::class)
@Config(application = Application::class)
class SessionManagerTest {
    private val dir = Files.createTempDirectory("keel-sessions").toFile()
    private fun folder(name: String) = File(dir, name).apply { mkdirs() }
    private val app: Application = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val closing = mutableListOf<AutoCloseable>()

    /** The connection the app opened to the USB adapter (the shadow's end of its pipes). */
    private var usbConnection: UsbDeviceConnection? = null
    private val context = object : ContextWrapper(app) {
        val usb = object : UsbManager(app, null) {
            override fun openDevice(device: UsbDevice): UsbDeviceConnection =
                super.openDevice(device).also { usbConnection = it }
        }
        override fun getSystemService(name: String): Any? = if (name == USB_SERVICE) usb else super.getSystemService(name)
    }

    private val store = VaultStore(folder("vault")).apply { runBlocking { setup(PasswordKeyWrapper("correct horse", ScryptCost.TEST)) } }
    private val prompter = UiAuthPrompter()
    private val logs = SessionLogStore(folder("logs"))
    private val manager = SessionManager(
        store, SshConnector(VaultDirectory(store), prompter), prompter, UsbSerialManager(context),
        SettingsRepository(File(dir, "settings.json"), scope), logs,
    )

    @After
    fun stop() {
        manager.closeAll()
        closing.forEach { runCatching { it.close() } }
        scope.cancel()
        dir.deleteRecursively()
    }

    /** Runs the main looper (emulator appends, Dispatchers.Main) until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    private fun save(host: Host) = runBlocking { store.upsert(host) }

    private fun LiveSession.screen() = bridge.transcriptText()

    private fun LiveSession.connected(): LiveSession = apply {
        waitFor("connected (now ${state.value})") { state.value == SessionState.Connected }
    }

    @Test
    fun sshSessionSignsInThroughThePromptAndRunsACommand() {
        val sshd = TestSshd(password = "secret").also { closing += it }
        save(sshd.host("h"))
        val session = manager.open(OpenTarget.Saved("h"))

        // The first connection asks to trust the host key, then for the password.
        val asked = mutableListOf<PendingPrompt>()
        waitFor("password prompt") {
            prompter.queue.value.firstOrNull()?.let { p ->
                asked += p
                when (p) {
                    is PendingPrompt.HostKey -> p.answer.complete(HostKeyDecision.ACCEPT_AND_SAVE)
                    is PendingPrompt.Secret -> p.answer.complete(SecretAnswer("secret"))
                    else -> error("unexpected $p")
                }
            }
            asked.any { it is PendingPrompt.Secret }
        }
        assertTrue(asked.first() is PendingPrompt.HostKey)
        assertEquals("h", asked.first().context)
        session.connected()

        // The test server's shell reads from a pipe, not a terminal, so the line ends in LF.
        session.bridge.writeInput("echo hi-\$((6*7))\n".toByteArray())
        waitFor("command output") { "hi-42" in session.screen() }
        assertEquals(1, store.findKnownHosts("127.0.0.1", sshd.port).size)
        waitFor("last-connected stamp") { (store.get("h") as Host).lastConnectedAt != null }
    }

    /** Reads one line of data, skipping telnet option negotiation (IAC cmd opt). */
    private fun InputStream.line(): String {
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

    @Test
    fun telnetSessionIsLoggedListedReadBackAndDeleted() {
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).also { closing += it }
        // The loop ends when the session hangs up (a broken pipe, kept inside this thread).
        thread(isDaemon = true) {
            runCatching {
                server.accept().use { s ->
                    val out = s.getOutputStream()
                    out.write("\u001B[1;32mwelcome\u001B[0m\r\n\u001B]0;title\u0007".toByteArray())
                    while (true) out.write("echo:${s.getInputStream().line()}\r\n".toByteArray())
                }
            }
        }
        save(
            Host(
                id = "t", label = "lab telnet/1", address = "127.0.0.1", protocol = Protocol.TELNET,
                telnet = TelnetSettings(port = server.localPort), logSessions = true,
            ),
        )
        val session = manager.open(OpenTarget.Saved("t")).connected()
        assertEquals("telnet 127.0.0.1:${server.localPort}", session.info.subtitle)
        waitFor("banner") { "welcome" in session.screen() }
        session.bridge.writeInput("typed\r".toByteArray())
        waitFor("echo") { "echo:typed" in session.screen() }

        // Closing the session ends the log.
        manager.close(session.info.id)
        waitFor("log ended") { logs.logs.value.singleOrNull()?.endedAt != null }
        val log = logs.logs.value.single()
        assertEquals("lab telnet/1", log.hostLabel)
        assertEquals("t", log.hostId)
        assertEquals("welcome\necho:typed\n", runBlocking { logs.readText(log.id) })
        logs.delete(log.id)
        assertTrue(logs.logs.value.isEmpty())
        assertFalse(logs.file(log.id).exists())
    }

    @Test
    fun failedSessionShowsWhyAndRetryReconnectsInTheSameTab() {
        val closed = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).apply { close() }.localPort
        fun telnet(port: Int) = Host(
            id = "r", label = "r", address = "127.0.0.1", protocol = Protocol.TELNET, telnet = TelnetSettings(port = port),
        )
        save(telnet(closed))
        val session = manager.open(OpenTarget.Saved("r"))
        waitFor("failure") { session.state.value is SessionState.Failed }
        assertEquals("CONNECT_FAILED", (session.state.value as SessionState.Failed).code)

        // Retry reads the host again: now it points at a live server.
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).also { closing += it }
        thread(isDaemon = true) { server.accept().use { it.getOutputStream().write("back\r\n".toByteArray()); Thread.sleep(5_000) } }
        save(telnet(server.localPort))
        manager.retry(session.info.id)
        session.connected()
        waitFor("output after retry") { "back" in session.screen() }
        assertEquals(listOf(session), manager.sessions.value)
    }

    @Test
    fun logTextKeepsTheLastFrameOfAProgressLine() {
        assertEquals("a\n100%\nb", SessionLogStore.stripAnsi("a\r\n 10%\r\u001B[K100%\nb"))
    }

    @Test
    fun usbSerialAdapterIsDetectedAndExchangesBytes() {
        val data = UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 8, 0), UsbEndpoint(0x02, 2, 8, 0)))
        }
        val config = UsbConfiguration(1, "cdc", 0x80, 50).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x83, 3, 8, 16)))
            }, data))
        }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x2341, 0x0043, 2, 0, 0, "Arduino", "Uno", "1.0", arrayOf(config), null,
            false, false, false, false, false,
        ).build(IUsbSerialReader.Default())
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)

        // The host editor's Detect.
        val found = UsbSerialManager(context).devices().single()
        assertEquals("usb:2341:0043" to "Arduino Uno", found.path to found.label)
        assertEquals("CdcAcm", found.driver)

        save(
            Host(
                id = "s", label = "board", address = "", protocol = Protocol.SERIAL,
                serial = SerialSettings(path = found.path, baudRate = 9600, newline = "crlf"),
            ),
        )
        val session = manager.open(OpenTarget.Saved("s")).connected()
        assertEquals("Serial · 9600 baud", session.info.subtitle)
        val shadow = shadowOf(usbConnection!!)

        session.bridge.writeInput("AT\r".toByteArray())
        val sent = shadow.outgoingDataStream
        waitFor("bytes at the adapter") { sent.available() >= 4 }
        assertEquals("AT\r\n", String(ByteArray(4).also { sent.read(it) }))

        shadow.writeIncomingData("OK\r\nDONE".toByteArray())
        waitFor("adapter output") { "OK" in session.screen() && "DONE" in session.screen() }
    }
}
