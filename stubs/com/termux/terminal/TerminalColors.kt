/*
 * Stand-in for the Termux terminal library, written for KEEL from its callers (KeelApp,
 * RemoteTerminalBridge): the 259-entry colour tables, 0-255 the xterm palette, 256 foreground,
 * 257 background, 258 cursor.
 */
package com.termux.terminal

/** The default colour table new emulators start from. */
class TerminalColorScheme {
    /** 259 ARGB colours; KeelApp overwrites them in place. */
    @JvmField
    val mDefaultColors = IntArray(TerminalColors.NUM_INDICES)

    init {
        val base = intArrayOf(
            0x000000, 0xcd0000, 0x00cd00, 0xcdcd00, 0x0000ee, 0xcd00cd, 0x00cdcd, 0xe5e5e5,
            0x7f7f7f, 0xff0000, 0x00ff00, 0xffff00, 0x5c5cff, 0xff00ff, 0x00ffff, 0xffffff,
        )
        for (i in 0 until 16) mDefaultColors[i] = base[i] or 0xff000000.toInt()
        val steps = intArrayOf(0, 95, 135, 175, 215, 255)
        for (i in 0 until 216) {
            val r = steps[i / 36]
            val g = steps[i / 6 % 6]
            val b = steps[i % 6]
            mDefaultColors[16 + i] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
        for (i in 0 until 24) {
            val v = 8 + 10 * i
            mDefaultColors[232 + i] = (0xff shl 24) or (v shl 16) or (v shl 8) or v
        }
        mDefaultColors[TerminalColors.FOREGROUND] = 0xffffffff.toInt()
        mDefaultColors[TerminalColors.BACKGROUND] = 0xff000000.toInt()
        mDefaultColors[TerminalColors.CURSOR] = 0xffffffff.toInt()
    }
}

/** One emulator's live colour table. */
class TerminalColors {
    /** 259 ARGB colours in use, copied from [COLOR_SCHEME] at start and on reset. */
    @JvmField
    val mCurrentColors = IntArray(NUM_INDICES)

    init {
        reset()
    }

    /** Copies the default table into the live one. */
    fun reset() {
        COLOR_SCHEME.mDefaultColors.copyInto(mCurrentColors)
    }

    companion object {
        /** Number of table entries. */
        const val NUM_INDICES = 259

        /** Index of the default foreground. */
        const val FOREGROUND = 256

        /** Index of the default background. */
        const val BACKGROUND = 257

        /** Index of the cursor colour. */
        const val CURSOR = 258

        /** The shared default table. */
        @JvmField
        val COLOR_SCHEME = TerminalColorScheme()
    }
}
