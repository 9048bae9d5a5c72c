/*
 * The terminal colour themes the app offers, and how a stored theme id ("auto" or a theme's id)
 * resolves to one of them and reads in the settings.
 */
package dev.keel.android.terminal

/** The selectable terminal themes, in the order the pickers list them. */
val TERMINAL_THEMES: List<TerminalTheme> = listOf(
    TerminalTheme(
        id = "keel-dark",
        name = "Keel dark",
        dark = true,
        bg = "#16202B",
        fg = "#E4E9EF",
        cursor = "#F0B23E",
        ansi = listOf(
            "#1C2834", "#E5604D", "#6CC0A9", "#F0B23E", "#8FB4DC", "#C49BD8", "#5FC4D0", "#B4C0CC",
            "#6484A4", "#F39A8C", "#8FD8C2", "#F6CB74", "#B5CFEA", "#DAB9E8", "#8ADAE2", "#F8FAFC",
        ),
    ),
    TerminalTheme(
        id = "keel-light",
        name = "Keel light",
        dark = false,
        bg = "#F8FAFC",
        fg = "#17222E",
        cursor = "#B07810",
        ansi = listOf(
            "#17222E", "#B8382A", "#2E7D68", "#9A6A0C", "#2F5F92", "#7B4C94", "#1E7B86", "#55606C",
            "#3B4856", "#D04A3A", "#3A9A80", "#B07810", "#3E74AE", "#9460AE", "#2894A0", "#CFD8E2",
        ),
    ),
)

/**
 * The theme for a stored [id]: "auto" (or an id no longer offered) follows [dark], picking the
 * first offered theme of that kind.
 */
fun terminalTheme(id: String?, dark: Boolean = true): TerminalTheme =
    TERMINAL_THEMES.firstOrNull { it.id == id && id != "auto" }
        ?: TERMINAL_THEMES.first { it.dark == dark }

/** How a stored theme id reads in the pickers and summaries. */
fun themeChoiceName(id: String): String =
    if (id == "auto") "Match app theme" else TERMINAL_THEMES.firstOrNull { it.id == id }?.name ?: id

/** [themeChoiceName] of this id. */
fun String.themeChoiceName(): String = themeChoiceName(this)
