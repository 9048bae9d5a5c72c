/*
 * Exposes the current palette and dark flag from composition locals. Both getters are read-only
 * composables, so they can only be read during composition.
 */
package dev.keel.android.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Keel-specific extra theme slots, reachable via `Keel.colors` — parallels `MaterialTheme.colors`. */
public object Keel {
    public val colors: KeelColors
        @Composable @ReadOnlyComposable get() = LocalKeelColors.current

    /** True when the active theme is dark. */
    public val dark: Boolean
        @Composable @ReadOnlyComposable get() = LocalKeelDark.current
}
