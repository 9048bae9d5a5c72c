/*
 * SSH terminal sessions from the app's start (MainActivity, the vault created on the setup screen)
 * against Apache MINA SSHD on 127.0.0.1: a saved host connects after the host-key prompt; typing,
 * the extra-keys row and paste reach the server; the pty follows the view's size; the session
 * comes back after the server drops it. Then tabs: two sessions, switched and closed; a failed
 * session's "Edit host" and Retry.
 */
package dev.keel.android.terminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.createVault
import dev.keel.android.sessions.SessionState
import dev.keel.android.waitForText
import dev.keel.core.ssh.TestSshd
import dev.keel.core.ssh.USER
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(KeelTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TerminalSessionsTest {
    @get:Rule(order = 0) val rule = createAndroidComposeRule<MainActivity>()
    private val sshd = TestSshd(password = "secret")
    @get:Rule(order = 1) val failures = rule.showOnFailure(sshd::close)


    private fun sessions() = rule.container.sessions.sessions.value

    private fun sshHost(label: String, port: Int, password: String? = null) = rule.saveHost(label) {
        typeInto("Address", "127.0.0.1")
        typeInto("Username", USER)
        typeInto("Port", "$port")
        password?.let { typeInto("Password", it) }
    }

    private fun waitConnected(title: String) = rule.waitFor("$title connected") {
        sessions().any { it.info.title == title && it.state.value == SessionState.Connected }
    }

    @Test
    fun savedHostConnectsAfterTheTrustPromptAndTheTerminalWorks() {
        val sizes = sshd.recordPtySizes()
        rule.createVault()
        sshHost("lab", sshd.port, password = "secret")
        rule.onNodeWithText("lab").performClick()

        // First connection: the host key is trusted and saved.
        rule.waitForText("Trust 127.0.0.1:${sshd.port}?")
        rule.dump("ssh-trust")
        rule.onNodeWithText("Trust and save").performClick()
        waitConnected("lab")
        assertEquals(1, rule.container.vault.findKnownHosts("127.0.0.1", sshd.port).size)

        // Typing reaches the shell and its output shows on the terminal.
        val view = rule.terminalView()
        view.type("echo hi-\$((6*7))\n")
        rule.waitFor("command output") { "hi-42" in view.text }
        rule.dump("ssh-terminal")

        // The server's pty has the view's size, and follows it when the font grows (Ctrl+Shift+=).
        val emu = { view.mEmulator!! }
        rule.waitFor("pty size ${emu().mColumns}x${emu().mRows} (server saw $sizes)") {
            sizes.lastOrNull() == "${emu().mColumns}x${emu().mRows}"
        }
        val before = sizes.last()
        view.dispatchKeyEvent(
            KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_EQUALS, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON),
        )
        rule.waitFor("window change (server saw $sizes)") {
            sizes.last() != before && sizes.last() == "${emu().mColumns}x${emu().mRows}"
        }

        // One line made of sticky Ctrl + c, the Down arrow key and a paste (Ctrl+Shift+V), shown by cat -v.
        // The keys go only once the shell runs `read`: sent sooner, the shell's parser could take them.
        view.type("echo reading-\$((2+3)); IFS= read -r x; printf '[%s]\\n' \"\$x\" | cat -v\n")
        rule.waitFor("the shell reading") { "reading-5" in view.text }
        rule.onNodeWithContentDescription("Control").performClick()
        rule.waitForIdle()
        view.type("c")
        rule.onNodeWithContentDescription("Down arrow").performClick()
        rule.waitForIdle()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "clip"))
        view.dispatchKeyEvent(
            KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON),
        )
        view.type("\n")
        rule.waitFor({ "keys at the server (screen: ${view.text})" }) { "[^C^[[Bclip]" in view.text }

        // The server drops the connection: the session reconnects by itself in the same tab.
        sshd.server.activeSessions.forEach { it.close(true) }
        rule.waitFor("reconnecting") { sessions().single().state.value != SessionState.Connected }
        waitConnected("lab")
        view.type("echo back-\$((1+1))\n")
        rule.waitFor("output after reconnecting") { "back-2" in view.text }
    }

    @Test
    fun aFailedSessionOpensItsHostEditorThenTabsSwitchAndClose() {
        // A host on a closed port fails; "Edit host" opens its editor, and Retry after the fix connects.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        rule.createVault()
        sshHost("lab", closed, password = "secret")
        rule.onNodeWithText("lab").performClick()
        rule.waitForText("Edit host")
        rule.dump("ssh-failed")
        rule.onNodeWithText("Edit host").performClick()
        rule.waitForText("Port")
        rule.onNode(hasSetTextAction() and hasText("$closed")).performScrollTo().performTextReplacement("${sshd.port}")
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("Retry")
        rule.onNodeWithText("Retry").performClick()
        rule.waitForText("Trust 127.0.0.1:${sshd.port}?")
        rule.onNodeWithText("Trust and save").performClick()
        waitConnected("lab")
        val first = sessions().single()

        // A second session from the Hosts tab ("New session"); the saved key is not asked again.
        rule.onNodeWithContentDescription("New session").performClick()
        rule.waitForText("user@host:port")
        rule.onAllNodes(hasText("lab"))[0].performClick()
        rule.waitFor("two sessions connected") { sessions().size == 2 && sessions().all { it.state.value == SessionState.Connected } }
        rule.dump("ssh-two-tabs")

        // Switch back to the first tab, then close the second.
        rule.onAllNodes(hasContentDescription("lab") and hasClickAction())[0].performClick()
        rule.waitFor("first tab active") { rule.container.sessions.activeId.value == first.info.id }
        rule.waitFor("first tab's terminal shown") { rule.terminalView().mTermSession === first.bridge.session }
        rule.onAllNodes(hasContentDescription("Close lab"))[1].performClick()
        rule.waitFor("one tab left") { sessions() == listOf(first) }
    }
}
