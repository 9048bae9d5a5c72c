/*
 * Stand-in for the Termux terminal library, written for KEEL from its callers (TerminalController,
 * the terminal view): the escape sequences sent for special keys.
 */
package com.termux.terminal

import android.view.KeyEvent

/** Maps Android key codes to what a VT220/xterm sends for them. */
object KeyHandler {
    /** Shift in a key mode. */
    const val KEYMOD_SHIFT = 0x20000000

    /** Ctrl in a key mode. */
    const val KEYMOD_CTRL = 0x40000000

    /** Alt in a key mode. */
    const val KEYMOD_ALT = 0x80000000.toInt()

    /**
     * The text to send for [keyCode] with the [keyMode] modifier bits, honouring application
     * cursor keys ([cursorApp]) and the application keypad ([keypadApp]); null when the key has no
     * special sequence (the caller sends its character instead).
     */
    @JvmStatic
    fun getCode(keyCode: Int, keyMode: Int, cursorApp: Boolean, keypadApp: Boolean): String? {
        val shift = keyMode and KEYMOD_SHIFT != 0
        val alt = keyMode and KEYMOD_ALT != 0
        val ctrl = keyMode and KEYMOD_CTRL != 0
        // xterm's modifier parameter: 1 + shift + 2*alt + 4*ctrl.
        val mod = 1 + (if (shift) 1 else 0) + (if (alt) 2 else 0) + (if (ctrl) 4 else 0)
        fun cursor(final: Char) = when {
            mod > 1 -> "\u001b[1;$mod$final"
            cursorApp -> "\u001bO$final"
            else -> "\u001b[$final"
        }
        fun tilde(n: Int) = if (mod > 1) "\u001b[$n;$mod~" else "\u001b[$n~"
        fun function(final: Char) = if (mod > 1) "\u001b[1;$mod$final" else "\u001bO$final"
        fun withAlt(s: String) = if (alt) "\u001b$s" else s
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> cursor('A')
            KeyEvent.KEYCODE_DPAD_DOWN -> cursor('B')
            KeyEvent.KEYCODE_DPAD_RIGHT -> cursor('C')
            KeyEvent.KEYCODE_DPAD_LEFT -> cursor('D')
            KeyEvent.KEYCODE_MOVE_HOME -> cursor('H')
            KeyEvent.KEYCODE_MOVE_END -> cursor('F')
            KeyEvent.KEYCODE_PAGE_UP -> tilde(5)
            KeyEvent.KEYCODE_PAGE_DOWN -> tilde(6)
            KeyEvent.KEYCODE_INSERT -> tilde(2)
            KeyEvent.KEYCODE_FORWARD_DEL -> tilde(3)
            KeyEvent.KEYCODE_ESCAPE -> "\u001b"
            KeyEvent.KEYCODE_TAB -> if (shift) "\u001b[Z" else withAlt("\t")
            KeyEvent.KEYCODE_ENTER -> withAlt("\r")
            KeyEvent.KEYCODE_DEL -> withAlt(if (ctrl) "\b" else "\u007f")
            KeyEvent.KEYCODE_F1 -> function('P')
            KeyEvent.KEYCODE_F2 -> function('Q')
            KeyEvent.KEYCODE_F3 -> function('R')
            KeyEvent.KEYCODE_F4 -> function('S')
            KeyEvent.KEYCODE_F5 -> tilde(15)
            KeyEvent.KEYCODE_F6 -> tilde(17)
            KeyEvent.KEYCODE_F7 -> tilde(18)
            KeyEvent.KEYCODE_F8 -> tilde(19)
            KeyEvent.KEYCODE_F9 -> tilde(20)
            KeyEvent.KEYCODE_F10 -> tilde(21)
            KeyEvent.KEYCODE_F11 -> tilde(23)
            KeyEvent.KEYCODE_F12 -> tilde(24)
            KeyEvent.KEYCODE_NUMPAD_ENTER -> if (keypadApp) "\u001bOM" else withAlt("\r")
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
                if (keypadApp) "\u001bO" + ('p' + (keyCode - KeyEvent.KEYCODE_NUMPAD_0)) else null
            else -> null
        }
    }
}
