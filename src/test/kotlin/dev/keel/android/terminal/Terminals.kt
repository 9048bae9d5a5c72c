/*
 * Test helpers for terminal sessions driven from the app: saving a host through the host editor,
 * reaching the terminal view on screen, typing into it as the keyboard does, reading its screen,
 * and an SSH shell for the test server that records the pty size it is given.
 */
package dev.keel.android.terminal

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.termux.view.TerminalView
import dev.keel.android.AppRule
import dev.keel.android.container
import dev.keel.android.savePng
import dev.keel.android.screenText
import dev.keel.android.waitForText
import dev.keel.core.ssh.TestSshd
import java.io.FilterInputStream
import java.io.InputStream
import java.util.Collections
import org.apache.sshd.server.Environment
import org.apache.sshd.server.Signal
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.server.shell.ShellFactory
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (20 s at most). */
fun AppRule.waitFor(what: String, done: () -> Boolean) = waitFor({ what }, done)

/** Runs the main looper until [done] holds (20 s at most); [what] names it on a timeout. */
fun AppRule.waitFor(what: () -> String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        check(System.currentTimeMillis() < end) { "Timed out waiting for ${what()}" }
        Thread.sleep(20)
    }
}

/** Types [text] into the field labelled [label] (scrolled into view first). */
fun AppRule.typeInto(label: String, text: String) {
    onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)
}

/** Taps the text [text] (scrolled into view first). */
fun AppRule.tap(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
}

/**
 * From the Hosts tab: New host, [fill] the form (the label is typed first), Save; back on the
 * Hosts tab once the host's row shows.
 */
fun AppRule.saveHost(label: String, fill: AppRule.() -> Unit) {
    onNode(hasText("New host") or androidx.compose.ui.test.hasContentDescription("New host")).performClick()
    waitForText("Label")
    typeInto("Label", label)
    fill()
    onNodeWithText("Save").performClick()
    waitUntil(30_000) { onAllNodes(hasSetTextAction() and hasText("Label")).fetchSemanticsNodes().isEmpty() }
    waitForText(label)
}

/** Types [text] into the Hosts tab's quick-connect field and taps Connect. */
fun AppRule.quickConnect(text: String) {
    onNode(hasSetTextAction() and androidx.compose.ui.test.hasContentDescription("Quick connect", substring = true))
        .performTextInput(text)
    onNode(androidx.compose.ui.test.hasContentDescription("Connect") and androidx.compose.ui.test.hasClickAction()).performClick()
}

/** The terminal view on screen (the active tab's) in [activity] (the rule's by default). */
fun AppRule.terminalView(activity: android.app.Activity = this.activity): TerminalView {
    fun find(v: View): TerminalView? = when {
        v is TerminalView && v.isShown && v.getGlobalVisibleRect(android.graphics.Rect()) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var found: TerminalView? = null
    waitFor("a terminal view") { find(activity.window.decorView).also { found = it }?.mEmulator != null }
    return found!!
}

/** What the terminal shows, scrollback included. */
val TerminalView.text: String get() = mEmulator!!.screen.transcriptTextWithFullLinesJoined

/** Types [s] as the soft keyboard does (Enter as "\n"). */
fun TerminalView.type(s: String) {
    onCreateInputConnection(EditorInfo()).commitText(s, 1)
}

/**
 * Gives the server's shells a terminal's Enter (CR read as LF, as a pty's ICRNL does) and records
 * each shell's pty size and every window change as "COLSxROWS".
 */
fun TestSshd.recordPtySizes(): MutableList<String> {
    val sizes = Collections.synchronizedList(mutableListOf<String>())
    val env = listOf("/usr/bin/env", "HOME=${home.path}", "/bin/sh")
    server.shellFactory = ShellFactory { channel ->
        val shell = ProcessShellFactory("sh", env).createShell(channel)
        object : Command by shell {
            override fun setInputStream(input: InputStream) = shell.setInputStream(
                object : FilterInputStream(input) {
                    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { n ->
                        for (i in off until off + maxOf(n, 0)) if (b[i] == '\r'.code.toByte()) b[i] = '\n'.code.toByte()
                    }
                },
            )

            override fun start(channel: ChannelSession, env: Environment) {
                fun size() = "${env.env[Environment.ENV_COLUMNS]}x${env.env[Environment.ENV_LINES]}"
                sizes += size()
                env.addSignalListener({ _, _ -> sizes += size() }, Signal.WINCH)
                shell.start(channel, env)
            }
        }
    }
    return sizes
}

/**
 * When a test fails, prints the sessions, the pending prompts, the main looper's queue and every
 * window's text (with a PNG); when it ends, cleans up (see [TestWatcher.finished] below).
 */
fun AppRule.showOnFailure(cleanup: () -> Unit = {}): org.junit.rules.TestWatcher = object : org.junit.rules.TestWatcher() {
    override fun failed(e: Throwable, description: org.junit.runner.Description) {
        runCatching { println("sessions: " + container.sessions.sessions.value.map { "${it.info.title} ${it.state.value}" }) }
        runCatching { println("prompts: " + container.prompter.queue.value) }
        runCatching { Looper.getMainLooper().dump({ println(it) }, "main ") }
        runCatching { dump("failed-${description.methodName}") }.onFailure { println("no dump: $it") }
    }

    /**
     * Closes the sessions and servers, then takes the app's crash handler off at once: threads that
     * end after the test (readers of closed connections) must not end the test JVM.
     */
    override fun finished(description: org.junit.runner.Description) {
        runCatching { container.sessions.closeAll() }
        cleanup()
        Thread.setDefaultUncaughtExceptionHandler(null)
    }
}

/** Prints the text of every window (dialogs too) and writes the top one as a PNG. */
fun AppRule.dump(name: String) {
    waitForIdle()
    val roots = onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true)
    val n = roots.fetchSemanticsNodes().size
    for (i in 0 until n) println("---- $name [$i] ----\n" + roots[i].screenText().joinToString("\n"))
    println("---- ${roots[n - 1].savePng(name)}")
}
