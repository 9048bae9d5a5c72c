/*
 * Holds a color theme as hex strings and builds the 259-entry ARGB table the emulator uses, with
 * the theme's colors laid over the fixed xterm defaults; the themes offered, and the theme a stored
 * id stands for.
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

/** The terminal colour themes offered in Settings, in the order they are listed. */
val TERMINAL_THEMES: List<TerminalTheme> = listOf(
    TerminalTheme(
        "keel-dark", "Keel Dark", true, "#101418", "#D8DEE4", "#6CB6FF",
        listOf(
            "#1C2128", "#F47067", "#8DDB8C", "#E0C068", "#6CB6FF", "#DCBDFB", "#56D4DD", "#ADBAC7",
            "#636E7B", "#FF938A", "#B4F1B4", "#F4D68B", "#96D0FF", "#EECFFF", "#7FE6ED", "#CDD9E5",
        ),
    ),
    TerminalTheme(
        "keel-light", "Keel Light", false, "#FBFCFD", "#1F2328", "#0969DA",
        listOf(
            "#24292F", "#CF222E", "#116329", "#4D2D00", "#0969DA", "#8250DF", "#1B7C83", "#6E7781",
            "#57606A", "#A40E26", "#1A7F37", "#633C01", "#218BFF", "#A475F9", "#3192AA", "#8C959F",
        ),
    ),
    TerminalTheme(
        "solarized-dark", "Solarized Dark", true, "#002B36", "#839496", "#93A1A1",
        listOf(
            "#073642", "#DC322F", "#859900", "#B58900", "#268BD2", "#D33682", "#2AA198", "#EEE8D5",
            "#002B36", "#CB4B16", "#586E75", "#657B83", "#839496", "#6C71C4", "#93A1A1", "#FDF6E3",
        ),
    ),
    TerminalTheme(
        "solarized-light", "Solarized Light", false, "#FDF6E3", "#657B83", "#586E75",
        listOf(
            "#073642", "#DC322F", "#859900", "#B58900", "#268BD2", "#D33682", "#2AA198", "#EEE8D5",
            "#002B36", "#CB4B16", "#586E75", "#657B83", "#839496", "#6C71C4", "#93A1A1", "#FDF6E3",
        ),
    ),
)

/**
 * The theme for a stored theme id: "auto" (and an unknown or missing id) follows the app, Keel Dark
 * when [dark], Keel Light otherwise.
 */
fun terminalTheme(id: String?, dark: Boolean = true): TerminalTheme =
    TERMINAL_THEMES.firstOrNull { it.id == id && id != "auto" }
        ?: if (dark) TERMINAL_THEMES[0] else TERMINAL_THEMES[1]

/** What Settings and editors show for a stored theme id: "Match the app" for "auto", else its name. */
fun themeChoiceName(id: String): String =
    if (id == "auto") "Match the app" else terminalTheme(id).name

/** [themeChoiceName] of this id. */
@JvmName("themeChoiceNameOf")
fun String.themeChoiceName(): String = themeChoiceName(this)
