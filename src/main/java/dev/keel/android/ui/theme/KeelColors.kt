/*
 * The Keel palette's semantic tokens, plus a few role names screens read that map onto them.
 */
package dev.keel.android.ui.theme

import androidx.compose.ui.graphics.Color

/** Semantic color tokens of the Keel theme. */
data class KeelColors(
    val isDark: Boolean,
    val hull: Color,
    val deck: Color,
    val deck2: Color,
    val deck3: Color,
    val rigging: Color,
    val riggingSoft: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val signal: Color,
    val signalInk: Color,
    val signalSoft: Color,
    val signalText: Color,
    val sea: Color,
    val seaSoft: Color,
    val coral: Color,
    val coralSoft: Color,
    val haze: Color,
    val terminalBg: Color,
    val edge: Color,
    /** Safe/positive tone; the fixed palettes use [sea], system colors point it at primary. */
    val safe: Color = sea,
) {
    /** Dimmed body text: the quietest ink. */
    val textDim: Color get() = ink3

    /** Muted ink for secondary glyphs. */
    val inkMute: Color get() = ink3

    /** Text that flags a consequence, such as an action that cannot be undone. */
    val flag: Color get() = coral
}
