package dev.keel.android.ui

import android.view.InputDevice
import android.view.KeyEvent

/**
 * One keychord, pinned to the *physical* key rather than what it types: matching
 * looks at `keyCode` and the modifier flags only.
 *
 * Cmd is [meta], not a new modifier; [Companion.parse] reads "Cmd", "Meta", "Super"
 * and "Search" all as [meta].
 */
data class Accel(
    val keyCode: Int,
    val ctrl: Boolean = false,
    val shift: Boolean = false,
    val alt: Boolean = false,
    val meta: Boolean = false,
) {
    /** Android's meta-state mask for the held modifiers, the same bits [Companion.middle] reads. */
    val modifiers: Int
        get() = (if (ctrl) KeyEvent.META_CTRL_ON else 0) or
            (if (shift) KeyEvent.META_SHIFT_ON else 0) or
            (if (alt) KeyEvent.META_ALT_ON else 0) or
            (if (meta) KeyEvent.META_META_ON else 0)

    fun matches(e: KeyEvent): Boolean = e.keyCode == keyCode &&
        e.isCtrlPressed == ctrl && e.isShiftPressed == shift &&
        e.isAltPressed == alt && e.isMetaPressed == meta

    val mouse: Boolean get() = keyCode in MOUSE_FORWARD..MOUSE_MIDDLE

    /** Modifiers in the order ctrl, alt, shift, meta, then the key name. */
    override fun toString(): String = buildString {
        if (ctrl) append("Ctrl+")
        if (alt) append("Alt+")
        if (shift) append("Shift+")
        if (meta) append("Meta+")
        append(keyName(keyCode))
    }

    companion object {
        // Android has no keycode for a mouse button, so these take negative values
        // that no real key uses.
        const val MOUSE_MIDDLE = -3
        const val MOUSE_BACK = -4
        const val MOUSE_FORWARD = -5

        fun of(e: KeyEvent): Accel? {
            if (KeyEvent.isModifierKey(e.keyCode)) return null
            if (e.isFromSource(InputDevice.SOURCE_MOUSE) &&
                (e.keyCode == KeyEvent.KEYCODE_BACK || e.keyCode == KeyEvent.KEYCODE_FORWARD)
            ) {
                val code = if (e.keyCode == KeyEvent.KEYCODE_BACK) MOUSE_BACK else MOUSE_FORWARD
                return Accel(code, e.isCtrlPressed, e.isShiftPressed, e.isAltPressed, e.isMetaPressed)
            }
            val a = Accel(e.keyCode, e.isCtrlPressed, e.isShiftPressed, e.isAltPressed, e.isMetaPressed)
            val bare = e.keyCode in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12
            return a.takeIf { a.ctrl || a.alt || a.meta || bare }
        }

        /**
         * A middle-button chord built from a [KeyEvent] meta-state mask; null when no
         * modifier is held.
         */
        fun middle(metaState: Int): Accel? {
            val a = Accel(
                MOUSE_MIDDLE,
                ctrl = metaState and KeyEvent.META_CTRL_ON != 0,
                shift = metaState and KeyEvent.META_SHIFT_ON != 0,
                alt = metaState and KeyEvent.META_ALT_ON != 0,
                meta = metaState and KeyEvent.META_META_ON != 0,
            )
            return a.takeIf { a.ctrl || a.shift || a.alt || a.meta }
        }

        /** Reads a chord written as modifier names and a key name joined by '+'. */
        fun parse(s: String): Accel? {
            if (s.isBlank()) return null
            // "Ctrl++" ends with an empty name, which splitting on '+' would lose outright.
            val parts = if (s.endsWith("++")) s.dropLast(2)
                .split('+').filter { it.isNotEmpty() } + "+"
            else s.split('+')
            var ctrl = false; var shift = false; var alt = false; var meta = false
            for (mod in parts.dropLast(1)) when (mod.lowercase()) {
                "ctrl", "control", "cmdorctrl" -> ctrl = true
                "shift" -> shift = true
                "alt", "option" -> alt = true
                "cmd", "meta", "super", "search" -> meta = true
                else -> return null
            }
            val code = codeOf(parts.last()) ?: return null
            return Accel(code, ctrl, shift, alt, meta)
        }

        fun keyName(code: Int): String = when (code) {
            in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> ('A' + code - KeyEvent.KEYCODE_A).toString()
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> ('0' + code - KeyEvent.KEYCODE_0).toString()
            in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> "F${code - KeyEvent.KEYCODE_F1 + 1}"
            else -> NAMES[code] ?: KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_")
        }

        private val NAMES = mapOf(
            MOUSE_MIDDLE to "MouseMiddle",
            MOUSE_BACK to "MouseBack",
            MOUSE_FORWARD to "MouseForward",
            KeyEvent.KEYCODE_TAB to "Tab",
            KeyEvent.KEYCODE_COMMA to ",", KeyEvent.KEYCODE_PERIOD to ".",
            KeyEvent.KEYCODE_EQUALS to "=", KeyEvent.KEYCODE_MINUS to "-",
            KeyEvent.KEYCODE_PLUS to "+",
            KeyEvent.KEYCODE_SLASH to "/", KeyEvent.KEYCODE_BACKSLASH to "\\",
            KeyEvent.KEYCODE_SEMICOLON to ";", KeyEvent.KEYCODE_APOSTROPHE to "'",
            KeyEvent.KEYCODE_LEFT_BRACKET to "[", KeyEvent.KEYCODE_RIGHT_BRACKET to "]",
            KeyEvent.KEYCODE_GRAVE to "`",
            KeyEvent.KEYCODE_SPACE to "Space",
            KeyEvent.KEYCODE_ENTER to "Enter", KeyEvent.KEYCODE_ESCAPE to "Escape",
            KeyEvent.KEYCODE_DEL to "Backspace", KeyEvent.KEYCODE_FORWARD_DEL to "Delete",
            KeyEvent.KEYCODE_INSERT to "Insert",
            KeyEvent.KEYCODE_MOVE_HOME to "Home", KeyEvent.KEYCODE_MOVE_END to "End",
            KeyEvent.KEYCODE_PAGE_UP to "PageUp", KeyEvent.KEYCODE_PAGE_DOWN to "PageDown",
            KeyEvent.KEYCODE_DPAD_UP to "Up", KeyEvent.KEYCODE_DPAD_DOWN to "Down",
            KeyEvent.KEYCODE_DPAD_LEFT to "Left", KeyEvent.KEYCODE_DPAD_RIGHT to "Right",
        )

        private fun codeOf(name: String): Int? {
            if (name.length == 1 && name[0] in 'A'..'Z') return KeyEvent.KEYCODE_A + (name[0] - 'A')
            if (name.length == 1 && name[0] in 'a'..'z') return KeyEvent.KEYCODE_A + (name[0] - 'a')
            if (name.length == 1 && name[0] in '0'..'9') return KeyEvent.KEYCODE_0 + (name[0] - '0')
            if (name.length in 2..3 && name[0] == 'F' && name.substring(1).toIntOrNull() in 1..12)
                return KeyEvent.KEYCODE_F1 + name.substring(1).toInt() - 1
            NAMES.entries.find { it.value.equals(name, ignoreCase = true) }?.let { return it.key }
            val c = KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
            return c.takeIf { it != 0 }
        }
    }
}
