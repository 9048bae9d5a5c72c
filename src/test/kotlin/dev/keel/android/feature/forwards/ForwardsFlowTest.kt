/*
 * The Ports tab from the app's start: a local forward made in the wizard through a saved SSH host
 * (a MINA SSHD on 127.0.0.1) carries a TCP connection to a loopback echo server behind it, is
 * stopped, edited and deleted; an empty port is refused by the wizard. A dynamic (SOCKS5) and a
 * remote forward made in the wizard and started from the list carry bytes to the echo server too.
 */
package dev.keel.android.feature.forwards

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.container
import dev.keel.android.createVault
import dev.keel.android.feature.snippets.tab
import dev.keel.android.feature.snippets.tap
import dev.keel.android.feature.snippets.type
import dev.keel.android.feature.snippets.waitForNoText
import dev.keel.android.waitForText
import dev.keel.core.forward.ForwardState
import dev.keel.core.model.SshSettings
import dev.keel.core.ssh.TestSshd
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(KeelTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ForwardsFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val loopback = InetAddress.getByName("127.0.0.1")

    /** A loopback server that sends back what it reads. */
    private fun echoServer() = ServerSocket(0, 5, loopback).also { echo ->
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { echo.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { s.use { it.getInputStream().copyTo(it.getOutputStream()) } } }
            }
        }
    }

    /** A free loopback port. */
    private fun freePort() = ServerSocket(0, 1, loopback).use { it.localPort }

    /**
     * Makes a rule in the wizard: the [type] card, "box" in the [host] picker, the listening
     * [port], the destination port [dest] on 127.0.0.1 (when the type has one) and the [label].
     */
    private fun newRule(type: String, host: String, port: Int, dest: Int?, label: String) {
        rule.tap("New rule")
        rule.tap(type)
        rule.tap("Next")
        rule.onNode(hasText(host) and hasClickAction()).performClick()
        rule.onNode(hasText("box") and hasClickAction()).performClick()
        rule.onAllNodes(hasSetTextAction() and hasText("Port"))[0].performTextInput("$port")
        if (dest != null) {
            rule.type("Host", "127.0.0.1")
            rule.onAllNodes(hasSetTextAction() and hasText("Port"))[1].performTextInput("$dest")
        }
        rule.tap("Next")
        rule.type("Label", label)
        rule.tap("Save rule")
        rule.waitForNoText("Save rule")
    }

    /** Waits until the rule labelled [label] runs. */
    private fun waitRunning(label: String) = rule.waitUntil(30_000) {
        val id = rule.container.vault.snapshot.value.forwards.single { it.label == label }.id
        rule.container.forwards.statuses.value[id]?.state == ForwardState.RUNNING
    }

    @Test
    fun localForwardCarriesBytesThenStopsIsEditedAndDeleted() = TestSshd(password = "pw").use { sshd ->
        val echo = echoServer()
        val listen = freePort()
        rule.createVault()
        runBlocking {
            rule.container.vault.upsert(sshd.host("box").copy(vaultId = "personal", ssh = SshSettings(port = sshd.port, username = "alice", password = "pw")))
        }
        rule.tab("Ports")
        rule.tap("New rule")
        rule.tap("Next")
        // A rule with no ports is refused on the route step.
        rule.tap("Next")
        rule.waitForText("Use a port between 1 and 65535.")
        rule.onNode(hasText("Through host") and hasClickAction()).performClick()
        rule.onNode(hasText("box") and hasClickAction()).performClick()
        rule.onAllNodes(hasSetTextAction() and hasText("Port"))[0].performTextInput("$listen")
        rule.type("Host", "127.0.0.1")
        rule.onAllNodes(hasSetTextAction() and hasText("Port"))[1].performTextInput("${echo.localPort}")
        rule.tap("Next")
        rule.type("Label", "echo tunnel")
        rule.tap("Save rule")
        rule.waitForNoText("Save rule")
        val id = rule.container.vault.snapshot.value.forwards.single().id

        // Start it from the list: trust the host, then bytes go through.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitForText("Trust and save")
        rule.tap("Trust and save")
        rule.waitUntil(30_000) { rule.container.forwards.statuses.value[id]?.state == ForwardState.RUNNING }
        Socket(loopback, listen).use { s ->
            s.getOutputStream().write("ping\n".toByteArray())
            assertEquals("ping", s.getInputStream().bufferedReader().readLine())
        }

        // Stop it, edit its label, delete it.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitUntil(30_000) { rule.container.forwards.statuses.value[id]?.state != ForwardState.RUNNING }
        rule.tap("echo tunnel")
        rule.tap("Next")
        rule.onNode(hasSetTextAction() and hasText("echo tunnel")).performTextReplacement("echo tunnel 2")
        rule.tap("Save rule")
        rule.waitForNoText("Save rule")
        assertEquals("echo tunnel 2", rule.container.vault.snapshot.value.forwards.single().label)
        rule.tap("echo tunnel 2")
        rule.tap("Delete")
        rule.waitForText("Delete this rule?")
        rule.onAllNodes(hasText("Delete") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.waitUntil(10_000) { rule.container.vault.snapshot.value.forwards.isEmpty() }
        rule.waitForNoText("echo tunnel 2")
        echo.close()
    }

    @Test
    fun dynamicAndRemoteForwardsCarryBytes() = TestSshd(password = "pw").use { sshd ->
        val echo = echoServer()
        val (socks, published) = freePort() to freePort()
        rule.createVault()
        runBlocking {
            rule.container.vault.upsert(sshd.host("box").copy(vaultId = "personal", ssh = SshSettings(port = sshd.port, username = "alice", password = "pw")))
        }
        rule.tab("Ports")
        newRule("Dynamic (SOCKS)", "Through host", socks, null, "proxy")
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitForText("Trust and save")
        rule.tap("Trust and save")
        waitRunning("proxy")

        // A SOCKS5 CONNECT to the echo server, then bytes both ways.
        Socket(loopback, socks).use { s ->
            val (out, input) = s.getOutputStream() to s.getInputStream()
            out.write(byteArrayOf(5, 1, 0))
            assertArrayEquals(byteArrayOf(5, 0), input.readNBytes(2))
            out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte()))
            assertEquals(0, input.readNBytes(10)[1].toInt())
            out.write("ping\n".toByteArray())
            assertEquals("ping", input.bufferedReader().readLine())
        }

        // A remote forward: the server's port reaches the echo server beside the phone.
        newRule("Remote", "Server (SSH host)", published, echo.localPort, "share")
        rule.onAllNodes(isToggleable())[1].performClick()
        waitRunning("share")
        Socket(loopback, published).use { s ->
            s.getOutputStream().write("pong\n".toByteArray())
            assertEquals("pong", s.getInputStream().bufferedReader().readLine())
        }
        runBlocking { rule.container.forwards.stopAll() }
        echo.close()
    }
}
