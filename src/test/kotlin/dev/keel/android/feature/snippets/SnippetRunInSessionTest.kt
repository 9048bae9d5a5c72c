/*
 * Running a snippet in the open SSH session (a MINA SSHD on 127.0.0.1), from the app's start: from
 * the terminal's Snippets icon and its keyboard chord, and from the Snippets tab's "Run in
 * session"; each time the snippet's output shows on the terminal.
 */
package dev.keel.android.feature.snippets

import android.view.KeyEvent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.keel.android.KeelTestRunner
import dev.keel.android.MainActivity
import dev.keel.android.createVault
import dev.keel.android.sessions.LiveSession
import dev.keel.android.sessions.SessionState
import dev.keel.android.container
import dev.keel.android.terminal.recordPtySizes
import dev.keel.android.terminal.showOnFailure
import dev.keel.android.terminal.terminalView
import dev.keel.android.terminal.text
import dev.keel.android.terminal.waitFor
import dev.keel.android.ui.Accel
import dev.keel.android.ui.AppCommand
import dev.keel.android.waitForText
import dev.keel.core.model.Snippet
import dev.keel.core.model.SshSettings
import dev.keel.core.ssh.TestSshd
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(KeelTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SnippetRunInSessionTest {
    @get:Rule(order = 0) val rule = createAndroidComposeRule<MainActivity>()
    private val sshd = TestSshd(password = "pw")
    @get:Rule(order = 1) val failures = rule.showOnFailure(sshd::close)

    /** Makes the vault with host "box" and [snippets], then connects to box through the trust prompt. */
    private fun connectBox(vararg snippets: Snippet) {
        sshd.recordPtySizes()
        rule.createVault()
        val vault = rule.container.vault
        runBlocking {
            vault.upsert(sshd.host("box").copy(vaultId = "personal", ssh = SshSettings(port = sshd.port, username = "alice", password = "pw")))
            snippets.forEach { vault.upsert(it) }
        }
        rule.onNodeWithText("box").performClick()
        rule.waitForText("Trust and save")
        rule.tap("Trust and save")
        rule.waitFor("box connected") { rule.container.sessions.sessions.value.singleOrNull()?.state?.value == SessionState.Connected }
    }

    @Test
    fun snippetRunsInTheSessionFromTheTerminalAndFromTheSnippetsTab() {
        connectBox(
            Snippet(id = "s1", vaultId = "personal", label = "one", script = "echo one-\$((1+1))"),
            Snippet(id = "s2", vaultId = "personal", label = "two", script = "echo two-\$((2+2))"),
        )
        val view = rule.terminalView()

        // The extra-keys Snippets icon opens the picker; a snippet without variables runs at once.
        rule.onNodeWithContentDescription("Snippets").performClick()
        rule.waitForText("Run a snippet")
        rule.tap("one")
        rule.waitFor({ "one-2 on the terminal (${view.text})" }) { "one-2" in view.text }

        // The Snippets chord (bound in the keymap) opens the same picker.
        rule.container.keymap.set(AppCommand.Snippets, Accel.parse("Ctrl+Shift+S"))
        rule.runOnIdle {
            rule.activity.dispatchKeyEvent(
                KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON),
            )
        }
        rule.waitForText("Run a snippet")
        rule.tap("two")
        rule.waitFor({ "two-4 on the terminal (${view.text})" }) { "two-4" in view.text }

        // From the Snippets tab: "Run in session" sends it to the open session and shows the terminal.
        rule.onNodeWithContentDescription("Back to hosts").performClick()
        rule.tab("Snippets")
        rule.onNode(hasContentDescription("Run two")).performClick()
        rule.tap("Run in session")
        rule.waitFor({ "a second two-4 (${rule.terminalView().text})" }) {
            rule.terminalView().text.split("two-4").size == 3
        }
    }

    @Test
    fun aSnippetRunsInTheSessionShowingWhenThePickerOpened() {
        connectBox(Snippet(id = "s1", vaultId = "personal", label = "one", script = "echo one-\$((1+1))"))
        val sessions = { rule.container.sessions.sessions.value }
        rule.onNodeWithContentDescription("New session").performClick()
        rule.waitForText("user@host:port")
        rule.onAllNodes(hasText("box"))[0].performClick()
        rule.waitFor("two sessions connected") { sessions().size == 2 && sessions().all { it.state.value == SessionState.Connected } }
        val (a, b) = sessions()
        rule.waitFor("B shown") { rule.terminalView().mTermSession === b.bridge.session }

        // The picker opens on B; the active tab turns to A before a snippet is picked: it still runs in B.
        rule.onNodeWithContentDescription("Snippets").performClick()
        rule.waitForText("Run a snippet")
        rule.runOnUiThread { rule.container.sessions.setActive(a.info.id) }
        rule.waitForIdle()
        rule.tap("one")
        val text = { s: LiveSession -> s.bridge.emulator.screen.transcriptTextWithFullLinesJoined }
        rule.waitFor({ "one-2 in B (A: ${text(a)}, B: ${text(b)})" }) { "one-2" in text(b) || "one-2" in text(a) }
        assertFalse("one-2 in A: ${text(a)}", "one-2" in text(a))
    }
}
