/*
 * SSH terminal sessions from the app's start (MainActivity, the vault created on the setup screen)
 * against Apache MINA SSHD on 127.0.0.1: a saved host connects after the host-key prompt; typing,
 * the extra-keys row and paste reach the server; the pty follows the view's size; the session
 * comes back after the server drops it. Then tabs: two sessions, switched and closed; a failed
 * session's "Edit host" and Retry (the tab then names the fixed port). A host's startup snippet
 * runs; the file browser opens at the terminal's folder and "Terminal here" starts a shell there;
 * the post-quantum badge. Links, mouse selection and copy, copy all; the theme, cursor, bell and
 * keep-screen-on settings; a tab opened in a new window, which then holds its session. A long
 * press selects a word; its toolbar's Copy copies it.
 */
package dev.keel.android.terminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.termux.terminal.TerminalColors
import dev.keel.android.AppRule
import dev.keel.android.KeelTestRunner
import dev.keel.android.KeelWindowActivity
import dev.keel.android.MainActivity
import dev.keel.android.container
import dev.keel.android.createVault
import dev.keel.android.feature.hosts.pick
import dev.keel.android.sessions.SessionState
import dev.keel.android.ui.KeelWindows
import dev.keel.android.waitForText
import dev.keel.core.model.Snippet
import dev.keel.core.ssh.TestSshd
import dev.keel.core.ssh.USER
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(KeelTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TerminalSessionsTest {
    @get:Rule(order = 0) val rule = createAndroidComposeRule<MainActivity>()
    private val sshd = TestSshd(password = "secret")
    @get:Rule(order = 1) val failures = rule.showOnFailure(sshd::close)


    private fun sessions() = rule.container.sessions.sessions.value

    private fun sshHost(label: String, port: Int, password: String? = null, more: AppRule.() -> Unit = {}) = rule.saveHost(label) {
        typeInto("Address", "127.0.0.1")
        typeInto("Username", USER)
        typeInto("Port", "$port")
        password?.let { typeInto("Password", it) }
        more()
    }

    /** Taps the saved host [label], trusts its key and waits for the shell. */
    private fun connectTrusting(label: String) {
        rule.onNodeWithText(label).performClick()
        rule.waitForText("Trust and save")
        rule.onNodeWithText("Trust and save").performClick()
        waitConnected(label)
    }

    /** A mouse event over the terminal's frame at ([x], [y]) with [buttons] held. */
    private fun mouse(action: Int, x: Float, y: Float, buttons: Int): MotionEvent = MotionEvent.obtain(
        0, 0, action, 1,
        arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_MOUSE }),
        arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y }),
        0, buttons, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0,
    )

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
        // The tab names the port as saved now.
        rule.onNodeWithText("$USER@127.0.0.1:${sshd.port}").assertExists()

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

    @Test
    fun startupSnippetRunsThenFilesOpenAtTheTerminalsFolderAndATerminalStartsThere() {
        sshd.recordPtySizes()
        File(sshd.home, "proj").mkdirs()
        File(sshd.home, "proj/inside.txt").writeText("x")
        rule.createVault()
        runBlocking { rule.container.vault.upsert(Snippet(label = "Greet", script = "echo started-\$((3+4))")) }
        sshHost("lab", sshd.port, password = "secret") { pick("Startup snippet", "Greet") }
        connectTrusting("lab")
        var view = rule.terminalView()
        rule.waitFor({ "startup snippet output (screen: ${view.text})" }) { "started-7" in view.text }
        // The test server's key exchange is post-quantum (sntrup761), its host key is not.
        rule.onNode(hasContentDescription("Post-quantum key exchange only", substring = true)).assertExists()

        // Browse files opens the browser in the folder the shell is in.
        view.type("cd ${sshd.home}/proj; echo in-\$((1+2))\n")
        rule.waitFor("the shell in proj") { "in-3" in view.text }
        rule.onNodeWithContentDescription("Browse files").performClick()
        rule.waitForText("inside.txt")

        // "Terminal here" opens a second session that starts in that folder.
        rule.onNode(hasContentDescription("More")).performClick()
        rule.waitForText("Terminal here")
        rule.onNodeWithText("Terminal here").performScrollTo().performClick()
        rule.waitFor("two sessions connected") { sessions().size == 2 && sessions().all { it.state.value == SessionState.Connected } }
        rule.waitFor("the new session shown") { rule.terminalView().mTermSession === sessions()[1].bridge.session }
        view = rule.terminalView()
        view.type("echo at-\$(basename \"\$PWD\")\n")
        rule.waitFor({ "output in the start folder (screen: ${view.text})" }) { "at-proj" in view.text }
    }

    @Test
    fun linksCopyTheTerminalsLookAndANewWindow() {
        sshd.recordPtySizes()
        rule.createVault()
        rule.container.settings.update {
            it.copy(terminal = it.terminal.copy(themeId = "solarized-dark", cursorStyle = "bar", keepScreenOn = true))
        }
        sshHost("lab", sshd.port, password = "secret")
        connectTrusting("lab")
        val view = rule.terminalView()
        val emu = { view.mEmulator!! }

        // The settings' theme colours the terminal; the cursor is a bar; the screen stays on.
        rule.waitFor("the theme's background") { emu().mColors.mCurrentColors[TerminalColors.BACKGROUND] == TerminalTheme.argb("#002B36") }
        assertEquals(2, emu().cursorStyle)
        assertTrue(view.keepScreenOn)

        // The bell buzzes.
        val composeView = (rule.onAllNodes(isRoot())[0].fetchSemanticsNode().root as ViewRootForTest).view
        view.type("printf \"\\a\"\n")
        rule.waitFor("the bell's buzz") { shadowOf(composeView).lastHapticFeedbackPerformed() == HapticFeedbackConstants.LONG_PRESS }

        // A tapped link asks, then opens in a browser.
        val url = "https://example.com/x-4"
        view.type("echo go https://example.com/x-\$((2+2))\n")
        rule.waitFor("the link on screen") { url in view.text }
        val row = (0 until emu().mRows).first { url in emu().screen.getSelectedText(0, it, emu().mColumns, it) }
        val col = emu().screen.getSelectedText(0, row, emu().mColumns, row).indexOf(url)
        val y = view.getPointY(row) + 1f
        val frame = view.parent as View
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getPointX(col + 3) + 1f, y, 0))
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, view.getPointX(col + 3) + 1f, y, 0))
        rule.waitForText("Open link?")
        rule.onNodeWithText("Open").performClick()
        val browse = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, browse.action to browse.dataString)

        // A mouse drag selects the link; a right click copies it.
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val x0 = view.getPointX(col) + 1f
        val x1 = view.getPointX(col + url.length - 1) + 1f
        frame.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, x0, y, MotionEvent.BUTTON_PRIMARY))
        frame.dispatchTouchEvent(mouse(MotionEvent.ACTION_MOVE, x1, y, MotionEvent.BUTTON_PRIMARY))
        frame.dispatchTouchEvent(mouse(MotionEvent.ACTION_UP, x1, y, 0))
        assertTrue(view.isSelectingText)
        frame.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, x1, y, MotionEvent.BUTTON_SECONDARY))
        frame.dispatchTouchEvent(mouse(MotionEvent.ACTION_UP, x1, y, 0))
        assertEquals(url, clipboard.primaryClip?.getItemAt(0)?.text)

        // More > Copy terminal copies everything shown.
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Copy terminal").performClick()
        rule.waitForText("Output copied")
        val all = clipboard.primaryClip?.getItemAt(0)?.text.toString()
        assertTrue(all, "go $url" in all)

        // With two tabs, a long press on one opens its menu: "Open in new window" starts a window for it.
        rule.mainClock.advanceTimeBy(10_000)
        rule.onNodeWithContentDescription("New session").performClick()
        rule.waitForText("user@host:port")
        rule.onAllNodes(hasText("lab"))[0].performClick()
        rule.waitFor("two sessions connected") { sessions().size == 2 && sessions().all { it.state.value == SessionState.Connected } }
        val first = sessions()[0]
        rule.onAllNodes(hasContentDescription("lab") and hasClickAction())[0].performTouchInput { longClick() }
        rule.waitForText("Open in new window")
        rule.onNodeWithText("Open in new window").performClick()
        val started = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(KeelWindowActivity::class.java.name, started.component?.className)
        assertEquals(first.info.id, started.getStringExtra(KeelWindows.EXTRA_SESSION))

        // The new window claims the session and shows it; typing there reaches its shell; the first window keeps the other.
        val window = rule.terminalView(Robolectric.buildActivity(KeelWindowActivity::class.java, started).setup().get())
        assertTrue(window.mTermSession === first.bridge.session)
        window.type("echo window-\$((4*4))\n")
        rule.waitFor("output in the new window") { "window-16" in window.text }
        assertTrue(KeelWindows.ownerOf(first.info.id) != KeelWindows.MAIN && rule.terminalView().mTermSession === sessions()[1].bridge.session)
    }

    @Test
    fun aLongPressSelectsAWordAndItsToolbarCopiesIt() {
        sshd.recordPtySizes()
        rule.createVault()
        sshHost("lab", sshd.port, password = "secret")
        connectTrusting("lab")
        val view = rule.terminalView()
        view.type("echo word-\$((5*5)) more\n")
        rule.waitFor("the output") { "word-25 more" in view.text }
        val emu = view.mEmulator!!
        val row = (0 until emu.mRows).first { "word-25" in emu.screen.getSelectedText(0, it, emu.mColumns, it) }
        val x = view.getPointX(emu.screen.getSelectedText(0, row, emu.mColumns, row).indexOf("word-25") + 2) + 1f
        val y = view.getPointY(row) + 1f
        val frame = view.parent as View
        val t = SystemClock.uptimeMillis()
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rule.waitFor("the selection") { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); view.isSelectingText }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        rule.waitForIdle()

        // The toolbar stays once the finger lifts, with Copy and Paste; Copy puts the word on the clipboard.
        val bar = shadowOf(rule.activity.application).latestPopupWindow
        assertTrue(view.isSelectingText && bar.isShowing)
        val found = { text: String -> arrayListOf<View>().also { bar.contentView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) } }
        assertEquals(1, found("Paste").size)
        var copy = found("Copy").single()
        while (!copy.hasOnClickListeners()) copy = copy.parent as View
        copy.performClick()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        rule.waitFor("the word on the clipboard") { clipboard.primaryClip?.getItemAt(0)?.text == "word-25" }
    }
}
