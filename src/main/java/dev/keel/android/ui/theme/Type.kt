/*
 * Defines the app's text styles: a sans and a monospace font family from bundled font resources, a
 * Material 3 Typography whose every slot is built by the private plex helper on the sans family,
 * and three monospace styles kept outside that Typography.
 */
package dev.keel.android.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import dev.keel.android.R

/**
 * Bold has no font file of its own and reuses the semibold one, so Bold and SemiBold text render
 * identically in this family.
 */
val PlexSans = FontFamily(
    Font(R.font.plex_sans_regular, FontWeight.Normal),
    Font(R.font.plex_sans_medium, FontWeight.Medium),
    Font(R.font.plex_sans_semibold, FontWeight.SemiBold),
    Font(R.font.plex_sans_semibold, FontWeight.Bold)
)

val jetBrainsMono = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold)
)

/**
 * Sizes and line heights are in sp while tracking is in em, so displayLarge's -0.01 at 48sp
 * tightens letters by about 0.48sp; slots that omit tracking get 0.
 */
val KeelTypography = Typography(
    displayLarge = plex(48, FontWeight.SemiBold, lineHeight = 56, tracking = -0.01),
    displayMedium = plex(40, FontWeight.SemiBold, lineHeight = 48, tracking = -0.01),
    displaySmall = plex(32, FontWeight.SemiBold, lineHeight = 40, tracking = -0.01),
    headlineLarge = plex(28, FontWeight.SemiBold, lineHeight = 36, tracking = -0.005),
    headlineMedium = plex(24, FontWeight.SemiBold, lineHeight = 32, tracking = -0.005),
    headlineSmall = plex(21, FontWeight.SemiBold, lineHeight = 28),
    titleLarge = plex(19, FontWeight.SemiBold, lineHeight = 26),
    titleMedium = plex(16, FontWeight.Medium, lineHeight = 22),
    titleSmall = plex(14, FontWeight.Medium, lineHeight = 20),
    bodyLarge = plex(16, FontWeight.Normal, lineHeight = 23),
    bodyMedium = plex(14, FontWeight.Normal, lineHeight = 20),
    bodySmall = plex(12, FontWeight.Normal, lineHeight = 17),
    labelLarge = plex(14, FontWeight.Medium, lineHeight = 20),
    labelMedium = plex(12, FontWeight.Medium, lineHeight = 16),
    labelSmall = plex(11, FontWeight.Medium, lineHeight = 15)
)

/**
 * These monospace styles are not slots of KeelTypography, so callers must reference them directly
 * rather than through the theme's typography.
 */
val monoSmall = TextStyle(fontFamily = jetBrainsMono, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 17.sp)
val monoMedium = TextStyle(fontFamily = jetBrainsMono, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 19.sp)
val MonoLarge = TextStyle(fontFamily = jetBrainsMono, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 22.sp)

/**
 * Turns plain Int sizes into sp and the tracking Double into em; the 0.0 default adds no letter
 * spacing.
 */
private fun plex(size: Int, weight: FontWeight, lineHeight: Int, tracking: Double = 0.0) =
    TextStyle(fontFamily = PlexSans, fontWeight = weight, fontSize = size.sp, lineHeight = lineHeight.sp, letterSpacing = tracking.em)

/** Named text styles for places that pick a style by role rather than by Material slot. */
object KeelType {
    /** Running text in dialogs and notes; the same as [KeelTypography]'s bodyMedium. */
    val Body: TextStyle = KeelTypography.bodyMedium
}
