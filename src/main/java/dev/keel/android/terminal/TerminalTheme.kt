/*
 * Holds a color theme as hex strings and builds the 259-entry ARGB table the emulator uses, with
 * the theme's colors laid over the fixed xterm defaults.
 */
package dev.keel.android.terminal

data class TerminalTheme(
    val id: String,
    val name: String,
    val dark: Boolean,
    val bg: String,
    val fg: String,
    val cursor: String,
    /** The ANSI palette colors (from slot 0 upward) as #RRGGBB. */
    val ansi: List<String>,
) {
    /**
     * This theme as termux-emulator's color table: slots 16-255 the standard
     * xterm color cube and gray ramp, slots from 0 this theme's ANSI colors,
     * 256 foreground, 257 background, 258 cursor.
     */
    fun termuxPalette(): IntArray {
        val p = IntArray(259)
        // 16-231: the 6x6x6 color cube levels (0, 95, 135, 175, 215, 255).
        fun channel(level: Int): Int = if (level == 0) 0 else level * 40 + 55
        for (i in 16..231) {
            val n = i - 16
            // n is a base-6 number: i=196 gives n=180, so r=5, g=0 and b=0, and channel(5)=255
            // makes pure red.
            val r = n / 36
            val g = (n / 6) % 6
            val b = n % 6

            p[i] = -0x1000000 or (channel(r) shl 16) or (channel(g) shl 8) or channel(b)
        }
        // 232-255: the 24-step gray ramp.
        for (i in 232..255) {
            // Gray levels run 8, 18, … up to 238 (i=255 gives 8+23*10).
            val v = 8 + (i - 232) * 10

            p[i] = -0x1000000 or (v shl 16) or (v shl 8) or v
        }
        // Applied after the generated ranges, so theme colors win; any slot below 16 that the list
        // doesn't reach stays 0.
        for ((i, hex) in ansi.withIndex()) p[i] = argb(hex)
        p[256] = argb(fg)
        p[257] = argb(bg)
        p[258] = argb(cursor)
        return p
    }

    /**
     * For argb, "#1E1E2E" parses to 0x1E1E2E, the OR adds full alpha, and toInt keeps the low 32
     * bits, which gives a negative Int.
     */
    companion object {
        /** A #RRGGBB hex into the opaque ARGB int the emulator palette holds. */
        fun argb(hex: String): Int =
            (hex.removePrefix("#").toLong(16) or 0xFF000000L).toInt()
    }
}
