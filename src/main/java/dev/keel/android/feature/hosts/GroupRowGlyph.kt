/*
 * Draws the folder tile shown at the start of each group row, colored from the row's own hex color
 * string.
 */
package dev.keel.android.feature.hosts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.runtime.Composable

import dev.keel.android.ui.components.GlyphTile
import dev.keel.android.ui.theme.Keel
import dev.keel.android.ui.theme.parseHexColor

/** Leading glyph for group rows: folder tile tinted with the group's color, or ink2 when it has none. */
@Composable
internal fun GroupRowGlyph(row: GroupRowUi) {
    // When parseHexColor returns null, the elvis operator falls back to the theme's ink2 color, so
    // the tile always gets a tint.
    GlyphTile(
        Icons.Rounded.Folder,
        null,
        tint = parseHexColor(row.color) ?: Keel.colors.ink2
    )
}
