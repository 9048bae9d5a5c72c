/*
 * RemoteTerminalBridge as LiveSession uses it: remote output fed in shows on the emulator's screen,
 * and keys, pastes and the emulator's own replies come out as the bytes sent to the remote.
 */
package com.termux.terminal

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import dev.keel.android.KeelTestRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

@RunWith(KeelTestRunner::class)
@Config(application = Application::class)
class RemoteTerminalBridgeTest {
    private val sent = ByteArrayOutputStream()
    private var textChanges = 0
    private var titles = 0
    private lateinit var bridge: RemoteTerminalBridge
    /** Input pumps of other tests' sessions, alive before this bridge started. */
    private lateinit var otherPumps: Set<Thread>

    private val client = object : TerminalSessionClient {
        override fun onTextChanged(changedSession: TerminalSession) { textChanges++ }
        override fun onTitleChanged(changedSession: TerminalSession) { titles++ }
        override fun onSessionFinished(finishedSession: TerminalSession) {}
        override fun onCopyTextToClipboard(session: TerminalSession, text: String?) {}
        override fun onPasteTextFromClipboard(session: TerminalSession?) {}
        override fun onBell(session: TerminalSession) {}
        override fun onColorsChanged(session: TerminalSession) {}
        override fun onTerminalCursorStateChange(state: Boolean) {}
        override fun getTerminalCursorStyle(): Int? = 0
        override fun logError(tag: String?, message: String?) {}
        override fun logWarn(tag: String?, message: String?) {}
        override fun logInfo(tag: String?, message: String?) {}
        override fun logDebug(tag: String?, message: String?) {}
        override fun logVerbose(tag: String?, message: String?) {}
        override fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?) {}
        override fun logStackTrace(tag: String?, e: Exception?) {}
    }

    @Before
    fun setUp() {
        otherPumps = Thread.getAllStackTraces().keys.filterTo(HashSet()) { it.name == "keel-term-input" }
        bridge = RemoteTerminalBridge(200, client) { bytes -> synchronized(sent) { sent.write(bytes) } }
    }

    @After
    fun tearDown() = bridge.close()

    /** Feeds remote output and runs the main-thread drain. */
    private fun feed(text: String) {
        bridge.feed(text.toByteArray())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun row(r: Int): String = bridge.emulator.screen.getSelectedText(0, r, bridge.columns() - 1, r)

    /** Waits for the input pump to have sent [expected] in total, and clears what was sent. */
    private fun assertSent(expected: String) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        var got = ""
        while (System.nanoTime() < deadline) {
            got = synchronized(sent) { sent.toString(Charsets.UTF_8) }
            if (got.length >= expected.length) break
            Thread.sleep(10)
        }
        Thread.sleep(50)
        got = synchronized(sent) { sent.toString(Charsets.UTF_8).also { sent.reset() } }
        assertEquals(expected, got)
    }

    @Test
    fun remoteOutputIsDrawnOnTheScreen() {
        feed("hello\r\nw\u001b[31morld\u001b[0m\tX")
        // A UTF-8 character split over two reads still arrives whole.
        val e = "é".toByteArray()
        bridge.feed(e.copyOfRange(0, 1))
        bridge.feed(e.copyOfRange(1, 2))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("hello", row(0))
        assertEquals("world   Xé", row(1))
        assertEquals(1, bridge.emulator.cursorRow)
        assertEquals(10, bridge.emulator.cursorCol)
        assertTrue(textChanges > 0)

        // Cursor moves, backspace, erase in line and erase below.
        feed("\u001b[1;3H\u001b[K\b\bHE\u001b[2;4H\u001b[J")
        assertEquals("HE", row(0))
        assertEquals("wor", row(1))

        feed("\u001b]0;remote title\u0007")
        assertEquals("remote title", bridge.session.title)
        assertEquals(1, titles)
    }

    @Test
    fun longLinesWrapAndOldLinesGoToScrollback() {
        feed("a".repeat(100))
        assertTrue(bridge.emulator.screen.getLineWrap(0))
        assertEquals("a".repeat(20), row(1))
        for (i in 1..30) feed("\r\nline $i")
        val screen = bridge.emulator.screen
        assertEquals(8, screen.activeTranscriptRows)
        assertEquals(8, bridge.emulator.scrollCounter)
        assertEquals("a".repeat(80), row(-8))
        assertEquals("line 30", row(23))
        val transcript = bridge.transcriptText().lines()
        assertEquals("a".repeat(100), transcript.first())
        assertEquals("line 30", transcript.last())

        // Inside a scroll region lines scroll away without reaching the scrollback.
        feed("\u001b[20;24r\u001b[24;1H\nregion")
        assertEquals(8, screen.activeTranscriptRows)
        assertEquals("line 25", row(18))
        assertEquals("line 27", row(19))
        assertEquals("region", row(23))

        // The alternate screen leaves the main screen and the cursor as they were.
        feed("\u001b[r\u001b[5;5H\u001b[?1049h\u001b[Hfull screen app")
        assertTrue(bridge.emulator.isAlternateBufferActive)
        assertEquals("full screen app", row(0))
        feed("\u001b[?1049l")
        assertFalse(bridge.emulator.isAlternateBufferActive)
        assertEquals("line 11", row(4))
        assertEquals(4, bridge.emulator.cursorRow)
    }

    @Test
    fun keysAndPastesAreSentToTheRemote() {
        bridge.writeInput("ls\r".toByteArray())
        assertSent("ls\r")
        bridge.paste("one\r\ntwo\nthree")
        assertSent("one\rtwo\rthree")

        // With bracketed paste on, the paste is bracketed and cannot end the bracket itself.
        feed("\u001b[?2004h")
        bridge.paste("x\u001b[201~y")
        assertSent("\u001b[200~x[201~y\u001b[201~")

        // Arrows follow the remote's cursor-key mode; Alt prefixes ESC.
        val emu = bridge.emulator
        fun key(code: Int, mode: Int = 0) =
            bridge.session.write(KeyHandler.getCode(code, mode, emu.isCursorKeysApplicationMode, emu.isKeypadApplicationMode)!!)
        key(KeyEvent.KEYCODE_DPAD_UP)
        feed("\u001b[?1h")
        key(KeyEvent.KEYCODE_DPAD_UP)
        key(KeyEvent.KEYCODE_DPAD_LEFT, 0x40000000)
        bridge.session.writeCodePoint(true, 'b'.code)
        assertSent("\u001b[A\u001bOA\u001b[1;5D\u001bb")

        // After close nothing more is sent and the input pump ends.
        bridge.close()
        bridge.writeInput("late".toByteArray())
        Thread.sleep(100)
        assertSent("")
        val pump = Thread.getAllStackTraces().keys.filter { it.name == "keel-term-input" && it !in otherPumps }
        pump.forEach { it.join(2000) }
        assertTrue(pump.none { it.isAlive })
    }

    @Test
    fun queriesAreAnswered() {
        feed("\u001b[5;10H\u001b[6n")
        assertSent("\u001b[5;10R")
        feed("\u001b[c")
        assertSent("\u001b[?1;2c")
        feed("\u001b[5n")
        assertSent("\u001b[0n")
    }

    @Test
    fun resizeKeepsTheText() {
        feed("first line\r\n" + "0123456789".repeat(6) + "\r\n$ ")
        bridge.session.updateSize(40, 10)
        assertEquals(40, bridge.columns())
        assertEquals(10, bridge.rows())
        assertEquals("first line", row(0))
        assertEquals("0123456789".repeat(4), row(1))
        assertEquals("0123456789".repeat(2), row(2))
        assertEquals("$", row(3))
        assertEquals(3, bridge.emulator.cursorRow)
        assertEquals(2, bridge.emulator.cursorCol)

        // Back to the first size the wrapped line is one line again.
        bridge.session.updateSize(80, 24)
        assertEquals("0123456789".repeat(6), row(1))
        assertEquals(2, bridge.emulator.cursorRow)

        // Fewer rows than lines: the top lines move to the scrollback, the cursor stays in view.
        bridge.session.updateSize(80, 2)
        assertEquals(1, bridge.emulator.screen.activeTranscriptRows)
        assertEquals("first line", row(-1))
        assertEquals(1, bridge.emulator.cursorRow)
    }
}
