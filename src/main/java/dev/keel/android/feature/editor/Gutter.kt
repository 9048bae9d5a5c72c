package dev.keel.android.feature.editor

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * The editor's line-number gutter: its [width] and the [Modifier] that draws it.
 */
internal class Gutter(val width: Dp, val draw: Modifier)
