/*
 * Turns extra-key presses, pastes and keyboard requests into calls on whichever view and session
 * are attached. The three fields are set from outside; each method quietly does nothing while the
 * session, or the view for keyboard calls, is missing. Each key consumes the latched Ctrl and Alt
 * from ModifierKeys, so a latch applies to exactly one key.
 */
package dev.keel.android.terminal

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.termux.terminal.KeyHandler
import com.termux.view.TerminalView
import dev.keel.android.sessions.LiveSession

/**
 * Ties the merged [ModifierKeys] queue to the real TerminalView/TerminalSession so a
 * latched Ctrl/Alt actually combines with the next key or char and is written
 * out — preserving each terminal's DECCKM/keypad state for arrows/Home/End/etc.
 */
class TerminalController {
    internal var view: TerminalView? = null
    internal var session: LiveSession? = null
    internal var announcer: OutputAnnouncer? = null

    fun sendKey(key: ExtraKey, mods: ModifierKeys) {
        val sess = session ?: return
        val tv = view
        // Input is marked for the announcer before any bytes are written.
        announcer?.markInput(sess.bridge.emulator)
        when (key) {
            is ExtraKey.Code -> {
                val meta = (if (mods.consumeCtrl()) KeyHandler.KEYMOD_CTRL else 0) or
                    (if (mods.consumeAlt()) KeyHandler.KEYMOD_ALT else 0)
                val emu = sess.bridge.emulator
                // getCode encodes the key for the emulator's current cursor and keypad modes; if
                // it returns null nothing is written, but the modifiers are already used up.
                val code = KeyHandler.getCode(key.keyCode, meta, emu.isCursorKeysApplicationMode, emu.isKeypadApplicationMode)
                if (code != null) sess.bridge.session.write(code)
            }
            is ExtraKey.Char -> {
                // Both modifiers are consumed before the route is chosen, so the latch is cleared
                // on either path.
                val ctrl = mods.consumeCtrl()
                val alt = mods.consumeAlt()
                // Route through the view so Ctrl+letter maps to real control codes.
                if (tv != null) tv.inputCodePoint(key.codePoint, ctrl, alt)
                else sess.bridge.session.writeCodePoint(alt, key.codePoint)
            }
            // A modifier key only latches (or locks) its modifier for the next key.
            ExtraKey.Ctrl -> mods.tapCtrl()
            ExtraKey.Alt -> mods.tapAlt()
        }
    }

    fun paste(text: String) {
        session?.bridge?.paste(text)
    }

    /** Focus the terminal view and open the IME for it. */
    fun showKeyboard() {
        val tv = view ?: return
        tv.requestFocus()
        val imm = tv.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT asks for the keyboard as an implicit request, not a forced one.
        imm.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() {
        val tv = view ?: return
        val imm = tv.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(tv.windowToken, 0)
    }

    /**
     * Returns null when no session is attached.
     */
    fun copyAll(): String? = session?.bridge?.transcriptText()
}
