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
)
