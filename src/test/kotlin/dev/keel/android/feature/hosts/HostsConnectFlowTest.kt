/*
 * Connecting from the Hosts list, from the app's start, to real servers on 127.0.0.1: a tap on a
 * saved host opens an SSH session to Apache MINA SSHD (host key trusted in the prompt), so do
 * "Connect behind" (staying on the list) and "Connect selected"; its menu's "Open SFTP" lists the
 * server's files; quick connect opens `telnet host port` to a telnet peer
 * and `user@host:port` to the SSH server, which asks for the password.
 */
package dev.keel.android.feature.hosts

import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.createVault
import dev.keel.android.field
import dev.keel.android.back
import dev.keel.android.container
import dev.keel.android.prompts.PendingPrompt
import dev.keel.android.sessions.SessionState
import dev.keel.android.waitForText
import dev.keel.core.model.Protocol
import dev.keel.core.model.SshSettings
import dev.keel.core.ssh.SecretAnswer
import dev.keel.core.ssh.TestSshd
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.apache.sshd.common.session.Session
import org.apache.sshd.common.session.SessionListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(KeelTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HostsConnectFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val sshd = TestSshd(password = "pw")
    private val sshSessions = AtomicInteger().also { n ->
        sshd.server.addSessionListener(object : SessionListener {
            override fun sessionCreated(session: Session) { n.incrementAndGet() }
        })
    }
    private val telnet = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
    private val telnetPeers = AtomicInteger()

    @After fun stop() {
        // The sessions end before their servers, so no connection outlives the test.
        rule.container.sessions.closeAll()
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); sessions.isEmpty() }
        sshd.close()
        telnet.close()
    }

    private val sessions get() = rule.container.sessions.sessions.value

    @Test
    fun tapQuickConnectAndFiles() {
        thread(isDaemon = true) { runCatching { while (true) telnet.accept().also { telnetPeers.incrementAndGet() } } }
        File(sshd.home, "hello.txt").writeText("hi")
        rule.createVault()
        runBlocking { rule.container.vault.upsert(sshd.host("box", SshSettings(password = "pw"))) }

        // Tap the saved host: a session opens, the new host key is trusted, the shell connects.
        rule.waitAndTap("box")
        rule.waitForText("Trust and save")
        rule.inDialog("Trust and save")
        rule.waitUntil(30_000) { sessions.any { it.info.hostId == "box" && it.state.value == SessionState.Connected } }
        rule.back()

        // Connect behind stays on the list; connecting the selection opens the sessions again.
        rule.rowMenu("box", "Connect behind")
        rule.waitForText("Connecting to box in a session behind; you stayed here.")
        rule.waitUntil(30_000) { sessions.count { it.info.hostId == "box" } == 2 }
        rule.rowMenu("box", "Select")
        rule.tapIcon("Connect selected")
        rule.waitUntil(30_000) { sessions.count { it.info.hostId == "box" && it.state.value == SessionState.Connected } == 3 }
        rule.back()

        // The host's files; the file browser's close button returns to the list.
        rule.rowMenu("box", "Open SFTP")
        rule.waitForText("hello.txt")
        rule.tapIcon("Close")

        // Quick connect, telnet form with a port after the host.
        rule.quickConnect("telnet 127.0.0.1 ${telnet.localPort}")
        rule.waitUntil(30_000) { telnetPeers.get() == 1 }
        assertEquals(Protocol.TELNET, sessions.last().info.protocol)
        assertEquals("telnet 127.0.0.1:${telnet.localPort}", sessions.last().info.subtitle)
        rule.back()

        // Quick connect, user@host:port: the server is reached and asks for the password (answered
        // through the app's prompter: the terminal screen under it does not settle in this test).
        val before = sshSessions.get()
        rule.quickConnect("alice@127.0.0.1:${sshd.port}", settle = false)
        // The connection asks for the terminal's size on the main thread: the main looper runs
        // while waiting, the screen is not waited on.
        val settled = { ok: () -> Boolean -> rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); ok() } }
        settled { sshSessions.get() > before && rule.container.prompter.queue.value.isNotEmpty() }
        assertEquals("alice@127.0.0.1:${sshd.port}", sessions.last().info.subtitle)
        (rule.container.prompter.queue.value.single() as PendingPrompt.Secret).answer.complete(SecretAnswer("pw"))
        settled { sessions.last().state.value == SessionState.Connected }
    }

    @Test
    fun quickConnectWithAPortTooBigShowsTheHint() {
        rule.createVault()
        // A port too big for a number is bad input like any other: the hint shows, nothing opens.
        val hint = "Type a host, e.g. root@10.0.0.5 or deploy@example.com:2222"
        rule.quickConnect("box:99999999999")
        rule.waitForText(hint)
        rule.field("box:99999999999").performTextReplacement("[::1]:99999999999")
        rule.field("[::1]:99999999999").performImeAction()
        rule.waitForText(hint)
        assertTrue(sessions.isEmpty())
    }
}
