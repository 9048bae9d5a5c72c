package dev.keel.android.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The identity of the window this tree is rendered in.
 */
val LocalWindow: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "main" }
