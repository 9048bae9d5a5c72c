/*
 * Answers TerminalView's callbacks for one session. Pinches and Ctrl+Shift shortcuts ask the host
 * for a new font size, clamped to 6..32 sp. A tap opens the link under it, or shows the keyboard
 * when there is no link. Every key and code point is passed to the announcer before the view
 * handles it. Ctrl and Alt state come from ModifierKeys, Shift and Fn are never reported, and log
 * calls are dropped.
 */
package dev.keel.android.terminal

import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.runtime.State
import com.termux.terminal.TerminalSession
import com.termux.view.TerminalView
import com.termux.view.TerminalViewClient
import dev.keel.android.sessions.LiveSession

/** TerminalViewClient for one TerminalView. */
internal class TerminalClient(
    private val currentFont: State<Int>,
    private val fontChange: State<(Int) -> Unit>,
    private val session: LiveSession,
    private val controller: TerminalController,
    private val url: State<(String) -> Unit>,
    private val announcer: OutputAnnouncer,
    private val pasteReq: State<(String) -> Unit>,
    private val mods: ModifierKeys,
    private val resize: State<(Int, Int) -> Unit>,
) : TerminalViewClient {
    /**
     * Set by the host's factory before the session is attached; every method that touches view
     * depends on that.
     */
    lateinit var view: TerminalView
    override fun onScale(scale: Float): Float {
        // Pinches beyond 12% step the font size by one; the view's own scale is reset to 1.
        if (scale < 0.88f || scale > 1.12f) {
            val next = (currentFont.value + if (scale > 1f) 1 else -1).coerceIn(6, 32)
            // At the 6 or 32 limit, next equals the current size, so no change is requested.
            if (next != currentFont.value) fontChange.value(next)
            return 1f
        }
        return scale
    }
    override fun onSingleTapUp(e: MotionEvent) {
        val emu = session.bridge.emulator
        // Links are looked up only when the terminal app isn't tracking the mouse. cr holds column
        // then row, and it is passed to urlAt as row then column.
        if (!emu.isMouseTrackingActive) {
            val cr = view.getColumnAndRow(e, false)
            // A link tap returns here without showing the keyboard.
            TerminalLinks.urlAt(emu, cr[1], cr[0])?.let { url.value(it); return }
        }
        controller.showKeyboard()
    }
    override fun onKeyDown(keyCode: Int, e: KeyEvent, session: TerminalSession): Boolean {
        // Ctrl+Shift+V pastes; Ctrl+Shift with plus or minus changes the font size.
        val emu = session.emulator
        // Input is marked before the shortcut check, so shortcut keys count as input too.
        announcer.markInput(emu)
        if (e.isCtrlPressed && e.isShiftPressed) {
            when (keyCode) {
                KeyEvent.KEYCODE_V -> { pasteReq.value(readClipboard(view.context) ?: ""); return true }
                // Plus, equals and numpad plus are all accepted, since plus is typed as
                // shift+equals on many layouts.
                KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_NUMPAD_ADD -> { fontChange.value((currentFont.value + 1).coerceAtMost(32)); return true }
                KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> { fontChange.value((currentFont.value - 1).coerceAtLeast(6)); return true }
            }
        }
        // Returning false leaves the key to the view's normal handling.
        return false
    }
    override fun onKeyUp(keyCode: Int, e: KeyEvent) = false
    override fun onLongPress(event: MotionEvent) = false
    override fun shouldEnforceCharBasedInput() = true
    override fun onCodePoint(codePoint: Int, ctrlDown: Boolean, session: TerminalSession): Boolean {
        val emu = session.emulator
        announcer.markInput(emu)
        return false  // not consumed; the view sends the code point on
    }
    override fun onEmulatorSet() {
        // Nothing is reported until the view has an emulator.
        val emu = view.mEmulator ?: return
        // The new emulator's columns and rows go to the host's latest onResize.
        resize.value(emu.mColumns, emu.mRows)
    }
    override fun copyModeChanged(copyMode: Boolean) = Unit
    override fun shouldBackButtonBeMappedToEscape() = false
    override fun shouldUseCtrlSpaceWorkaround() = false
    override fun isTerminalViewSelected() = true
    override fun readControlKey() = mods.consumeCtrl()
    override fun readAltKey() = mods.consumeAlt()
    override fun readShiftKey() = false
    override fun readFnKey() = false
    override fun logError(tag: String?, message: String?) = Unit
    override fun logWarn(tag: String?, message: String?) = Unit
    override fun logInfo(tag: String?, message: String?) = Unit
    override fun logDebug(tag: String?, message: String?) = Unit
    override fun logVerbose(tag: String?, message: String?) = Unit
    override fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?) = Unit
    override fun logStackTrace(tag: String?, e: Exception?) = Unit
}
