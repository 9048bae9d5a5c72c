/*
 * Defines the dark and light palettes, a composition local that yields the dark one when none is
 * provided, the accent hexes offered for hosts, and a parser for such hex strings. The palettes
 * pass their colors positionally, so their order must match the KeelColors constructor. Every
 * palette entry is a #RRGGBB string, which parseHexColor accepts.
 */
package dev.keel.android.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The dark palette. */
internal val NightWatch: KeelColors = KeelColors(true,
        Color(0xFF16202B),
        Color(0xFF1C2834),
        Color(0xFF23313F),
        Color(0xFF283747),
        Color(0xFF314253),
        Color(0xFF263544),
        Color(0xFFE4E9EF),
        Color(0xFFB4C0CC),
        Color(0xFFA6B2BF),
        Color(0xFFF0B23E),
        Color(0xFF1B1406),
        Color(0x24F0B23E),
        Color(0xFFF0B23E),
        Color(0xFF6CC0A9),
        Color(0x264FB39A),
        Color(0xFFF39A8C),
        Color(0x24E5604D),
        Color(0xFF8FB4DC),
        Color(0xFF111A23),
        Color(0xFF6484A4))

/** The light palette. */
internal val ChartTable: KeelColors = KeelColors(false,
        Color(0xFFEEF2F6),
        Color(0xFFF8FAFC),
        Color(0xFFFFFFFF),
        Color(0xFFE5EBF1),
        Color(0xFFCFD8E2),
        Color(0xFFDFE6ED),
        Color(0xFF17222E),
        Color(0xFF3B4856),
        Color(0xFF55606C),
        Color(0xFFB07810),
        Color(0xFF1B1406),
        Color(0x21C58712),
        Color(0xFF81580C),
        Color(0xFF1C6856),
        Color(0x1F23826B),
        Color(0xFFA33525),
        Color(0x1AC8412E),
        Color(0xFF285E95),
        Color(0xFFFBFCFD),
        Color(0xFF6B87A6))

/** Falls back to [NightWatch] when no palette is provided. */
internal val LocalKeelColors: ProvidableCompositionLocal<KeelColors> = staticCompositionLocalOf { NightWatch }

/** The accent hexes offered for a host. */
internal val hostAccentPalette = listOf(
    "#F0B23E","#4FB39A","#7AA7D6","#E5604D","#B48AD6","#5FB8C2","#D97AA5","#8DA2B5")

/**
 * Parse a host's `#RGB` / `#RRGGBB` / `#AARRGGBB` accent into a Compose [Color]; null
 * for anything blank or malformed.
 */
internal fun parseHexColor(hex: String?): Color? {
    // Trims, drops one leading # and returns null for empty or blank input, including a lone #.
    val raw = hex?.trim()?.removePrefix("#")?.takeIf { it.isNotBlank() } ?: return null
    // Non-hex characters make toLong throw, and the catch turns that into null.
    val argb = try {
        // Three or six digits get an opaque FF alpha. Eight digits carry their own alpha. Any
        // other length gives null.
        if (raw.length == 3 || raw.length == 6) {
            // Shorthand doubles each digit, so F0B becomes FF00BB and then FFFF00BB.
            val rgb = if (raw.length == 3) raw.flatMap { c -> listOf(c, c) }.joinToString("") else raw
            "FF$rgb".toLong(16)
        } else if (raw.length == 8) raw.toLong(16)
        else return null
    } catch (_: NumberFormatException) { return null }
    return Color(argb)
}
