/*
 * Telnet and USB serial sessions and session logs from the app's start (MainActivity, the vault
 * created on the setup screen): a saved TELNET host that records its session and `telnet host:port`
 * quick connect, both against a small telnet peer on 127.0.0.1; the log listed in Settings, read
 * without escape codes, saved to a file and deleted; a SERIAL host whose adapter is found by
 * "Detect" (the usb-serial stand-in over Robolectric's USB shadows), connected at the chosen baud
 * rate, with bytes both ways.
 */
package dev.keel.android.sessions

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import dev.keel.android.KeelTestRunner
import dev.keel.android.answerPicker
import dev.keel.android.MainActivity
import dev.keel.android.createVault
import dev.keel.android.device.StandInUsbConnection
import dev.keel.android.device.StandInUsbManager
import dev.keel.android.terminal.dump
import dev.keel.android.container
import dev.keel.android.terminal.quickConnect
import dev.keel.android.terminal.saveHost
import dev.keel.android.terminal.showOnFailure
import dev.keel.android.terminal.tap
import dev.keel.android.terminal.terminalView
import dev.keel.android.terminal.text
import dev.keel.android.terminal.type
import dev.keel.android.terminal.typeInto
import dev.keel.android.terminal.waitFor
import dev.keel.android.waitForText
import dev.keel.core.telnet.line
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection

@RunWith(KeelTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [StandInUsbManager::class, StandInUsbConnection::class])
class TelnetSerialLogsTest {
    @get:Rule(order = 0) val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 1) val failures = rule.showOnFailure()

    /** A telnet peer: a coloured banner, then "echo:" and each line it reads; one thread per connection. */
    private fun telnetPeer(): ServerSocket = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).also { server ->
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    runCatching {
                        s.use {
                            val out = s.getOutputStream()
                            out.write("\u001B[1;32mwelcome\u001B[0m\r\n".toByteArray())
                            while (true) out.write("echo:${s.getInputStream().line()}\r\n".toByteArray())
                        }
                    }
                }
            }
        }
    }

    @Test
    fun telnetSessionsEchoAndTheirLogIsListedReadSavedAndDeleted() {
        val peer = telnetPeer()
        rule.createVault()
        rule.saveHost("bench") {
            typeInto("Address", "127.0.0.1")
            tap("Telnet")
            typeInto("Port", "${peer.localPort}")
            tap("Record session logs")
        }
        rule.onNodeWithText("bench").performClick()
        rule.waitForText("telnet 127.0.0.1:${peer.localPort}")
        val view = rule.terminalView()
        rule.waitFor("banner") { "welcome" in view.text }
        view.type("typed\n")
        rule.waitFor("echo") { "echo:typed" in view.text }
        rule.dump("telnet-saved")

        // Quick connect with the telnet prefix opens a second telnet tab.
        rule.onNodeWithContentDescription("Back to hosts").performClick()
        rule.quickConnect("telnet 127.0.0.1:${peer.localPort}")
        rule.waitFor("second tab") { rule.container.sessions.sessions.value.size == 2 }
        val quick = rule.terminalView()
        rule.waitFor("quick banner") { quick !== view && "welcome" in quick.text }
        quick.type("again\n")
        rule.waitFor("quick echo") { "echo:again" in quick.text }

        // Closing the tabs ends the log; Settings › Session logs lists it.
        rule.onNodeWithContentDescription("Close 127.0.0.1").performClick()
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Disconnect").performClick()
        rule.waitFor("log ended") { rule.container.logs.logs.value.singleOrNull()?.endedAt != null }
        rule.waitForText("Settings")
        rule.onNodeWithText("Settings").performClick()
        rule.waitForText("Session logs")
        // The "Host saved" snackbar lies over this row, so it is tapped through its click action.
        rule.onNode(hasText("Session logs") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("bench")
        rule.onNodeWithText("bench").performClick()
        rule.waitForText("echo:typed", substring = true)
        rule.dump("log-viewer")
        rule.onNodeWithText("welcome\necho:typed", substring = true).assertExistsAndNoEscape()

        // Save to device: the document picker answers with a file, which gets the log's text.
        val saved = Files.createTempFile("log", ".txt").toFile()
        rule.onNodeWithContentDescription("Save to device").performClick()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, rule.answerPicker(Uri.fromFile(saved)).action)
        rule.waitFor("saved file") { saved.readText().startsWith("welcome\necho:typed") }

        val id = rule.container.logs.logs.value.single().id
        rule.onNodeWithContentDescription("Delete log").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitForText("No session logs")
        assertFalse(rule.container.logs.file(id).exists())
        peer.close()
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteraction.assertExistsAndNoEscape() {
        val shown = fetchSemanticsNode().config.toString()
        assertFalse("escape codes in $shown", '\u001B' in shown)
    }

    @Test
    fun serialHostDetectsTheAdapterAndExchangesBytesAtItsBaudRate() {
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
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)

        rule.createVault()
        rule.saveHost("board") {
            tap("Serial")
            tap("Detect")
            rule.waitForText("Arduino Uno")
            tap("Arduino Uno")
            tap("115200")
            onNodeWithText("9600").performClick()
        }
        assertEquals("usb:2341:0043", rule.container.vault.hosts().single().serial?.path)
        rule.onNodeWithText("board").performClick()
        rule.waitForText("Serial · 9600 baud")
        val view = rule.terminalView()
        // Keys typed before the session has its transport are dropped: wait until it is connected.
        rule.waitFor("connected") { rule.container.sessions.sessions.value.single().state.value == SessionState.Connected }
        // 9600 baud (little-endian), 1 stop bit, no parity, 8 data bits.
        assertEquals(listOf<Byte>(0x80.toByte(), 0x25, 0, 0, 0, 0, 8), StandInUsbConnection.lineCodings.last())

        val adapter = Shadow.extract<ShadowUsbDeviceConnection>(StandInUsbManager.opened)
        view.type("AT\n")
        val sent = adapter.outgoingDataStream
        rule.waitFor("bytes at the adapter") { sent.available() >= 3 }
        assertEquals("AT\r", String(ByteArray(3).also { sent.read(it) }))
        // The shadow drops data while no read is queued, so the adapter repeats itself until heard.
        rule.waitFor({ "adapter output (screen: ${view.text})" }) {
            adapter.writeIncomingData("OK\r\n".toByteArray())
            "OK" in view.text
        }
        rule.dump("serial")
    }
}
