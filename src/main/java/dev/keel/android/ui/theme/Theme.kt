/*
 * Builds the app's Compose theme from one of two fixed palettes or, on Android 12 and later, from
 * wallpaper-derived colors. KeelTheme resolves dark or light from ThemeMode and picks NightWatch
 * or ChartTable. It then builds a Material ColorScheme, either from the dynamic builders or by
 * mapping palette tokens through toScheme. With dynamic colors, the palette is then patched from
 * that scheme, so the scheme must exist first. Palette tokens and the dark flag are published as
 * composition locals; the scheme, shapes and typography go through MaterialTheme.
 */
package dev.keel.android.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Corner radii from 4dp (extraSmall) to 20dp (extraLarge). */
val KeelShapes =
    Shapes(
        extraSmall = RoundedCornerShape(4.dp),
        small = RoundedCornerShape(6.dp),
        medium = RoundedCornerShape(10.dp),
        large = RoundedCornerShape(14.dp),
        extraLarge = RoundedCornerShape(20.dp),
    )

/** Whether the active palette is the dark (NightWatch) one. */
val LocalKeelDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * Maps each palette token onto a Material slot. surfaceTint is transparent in both branches, so
 * tonal elevation adds no primary tint to raised surfaces.
 */
private fun KeelColors.toScheme(): ColorScheme {
    // compositeOver flattens the translucent signalSoft onto deck to give an opaque container
    // color. Only the dark branch uses this value; the light branch blends over deck2 instead.
    val primaryContainer = signalSoft.compositeOver(deck)
    // The palette's own isDark flag, not the caller's mode, decides which builder and which
    // literal colors apply.
    return if (isDark) {
        darkColorScheme(
            primary = signal,
            onPrimary = signalInk,
            primaryContainer = primaryContainer,
            onPrimaryContainer = Color(0xFFF6CD7E),
            secondary = ink2,
            onSecondary = hull,
            secondaryContainer = deck3,
            onSecondaryContainer = ink,
            tertiary = haze,
            onTertiary = hull,
            tertiaryContainer = Color(0xFF233A52),
            onTertiaryContainer = Color(0xFFCFE0F3),
            background = hull,
            onBackground = ink,
            surface = hull,
            onSurface = ink,
            surfaceVariant = deck2,
            onSurfaceVariant = ink2,
            surfaceTint = Color.Transparent,
            surfaceDim = terminalBg,
            surfaceBright = deck3,
            surfaceContainerLowest = terminalBg,
            surfaceContainerLow = Color(0xFF19242F),
            surfaceContainer = deck,
            surfaceContainerHigh = deck2,
            surfaceContainerHighest = deck3,
            inverseSurface = ink,
            inverseOnSurface = hull,
            inversePrimary = Color(0xFFC58712),
            outline = edge,
            outlineVariant = rigging,
            error = coral,
            onError = Color(0xFF1F0804),
            errorContainer = coralSoft.compositeOver(deck),
            onErrorContainer = Color(0xFFF6B2A7),
            scrim = Color(0xFF070C12),
        )
    } else {
        // The light surface ladder differs from the dark one. Here containerLowest is deck2 and
        // containerLow is deck, while the dark branch uses terminalBg and a literal.
        lightColorScheme(
            primary = signal,
            onPrimary = signalInk,
            primaryContainer = signalSoft.compositeOver(deck2),
            onPrimaryContainer = Color(0xFF5E3E00),
            secondary = ink2,
            onSecondary = deck2,
            secondaryContainer = deck3,
            onSecondaryContainer = ink,
            tertiary = haze,
            onTertiary = deck2,
            tertiaryContainer = Color(0xFFDCE8F5),
            onTertiaryContainer = Color(0xFF14365A),
            background = hull,
            onBackground = ink,
            surface = hull,
            onSurface = ink,
            surfaceVariant = deck3,
            onSurfaceVariant = ink2,
            surfaceTint = Color.Transparent,
            surfaceDim = deck3,
            surfaceBright = deck2,
            surfaceContainerLowest = deck2,
            surfaceContainerLow = deck,
            surfaceContainer = deck,
            surfaceContainerHigh = deck2,
            surfaceContainerHighest = deck3,
            inverseSurface = Color(0xFF23313F),
            inverseOnSurface = Color(0xFFE4E9EF),
            inversePrimary = Color(0xFFF0B23E),
            outline = edge,
            outlineVariant = rigging,
            error = coral,
            onError = Color.White,
            errorContainer = coralSoft.compositeOver(deck2),
            onErrorContainer = Color(0xFF7A1E10),
            scrim = Color(0xFF17222E),
        )
    }
}

/**
 * Root theme. Resolves the palette from [mode] and the system dark-mode flag, then
 * wraps Material 3's theme with our tokens in [LocalKeelColors]; Material's own slots
 * are mapped onto the same values so stock components follow the palette.
 *
 * [useSystemColors] (Android 12+): derive the Material scheme from the device wallpaper
 * (`dynamicDark/LightColorScheme`); the surface, container, outline, text and signal
 * tokens of [KeelColors] are taken from that scheme, the rest keeps the fixed palette.
 * Below Android 12 the fixed palette applies.
 */
@Composable
fun KeelTheme(
    mode: ThemeMode = ThemeMode.System,
    useSystemColors: Boolean = false,
    content: @Composable () -> Unit,
) {
    // isSystemInDarkTheme is read only for System. Forced modes ignore OS changes, while System
    // recomposes when the device setting flips.
    val darkTheme = when (mode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Dark -> true
        ThemeMode.Light -> false
    }
    val baseColors = if (darkTheme) NightWatch else ChartTable
    // Dynamic colors need both the flag and API 31 (S); with the flag set on API 30 this falls
    // back to the fixed palette. The check below must stay identical, or tokens would be copied
    // from a scheme that is not wallpaper-derived.
    val scheme = if (useSystemColors && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val ctx = LocalContext.current
        if (darkTheme) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
    } else {
        baseColors.toScheme()
    }
    // With wallpaper colors, surface/text/signal tokens follow the dynamic scheme.
    val keelColors = if (useSystemColors && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Only the listed tokens are replaced; coral, haze, edge and terminalBg keep their fixed
        // values. signalSoft becomes primary at alpha 0.14, so an opaque primary yields a 14%
        // wash. safe is pointed at primary as well.
        baseColors.copy(
            hull = scheme.surface,
            deck = scheme.surfaceContainer,
            deck2 = scheme.surfaceContainerHigh,
            deck3 = scheme.surfaceContainerHighest,
            rigging = scheme.outlineVariant,
            ink = scheme.onSurface,
            ink2 = scheme.onSurfaceVariant,
            signal = scheme.primary,
            signalInk = scheme.onPrimary,
            signalSoft = scheme.primary.copy(alpha = 0.14f),
            safe = scheme.primary,
        )
    } else {
        // The tokens stay exactly those that toScheme mapped, so palette and scheme agree.
        baseColors
    }
    // Both locals are provided together so content sees a matching pair. Outside this provider,
    // LocalKeelDark falls back to true.
    CompositionLocalProvider(
        LocalKeelColors provides keelColors,
        LocalKeelDark provides darkTheme,
    ) {
        MaterialTheme(colorScheme = scheme, shapes = KeelShapes, typography = KeelTypography, content = content)
    }
}
