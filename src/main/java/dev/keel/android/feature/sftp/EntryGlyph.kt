/*
 * Draws the leading tile of an entry row. A selected entry always shows a check mark, which hides
 * its kind. An unselected entry gets a folder, link or file icon chosen from its kind.
 */
package dev.keel.android.feature.sftp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.keel.android.ui.components.GlyphTile
import dev.keel.android.ui.theme.Keel

@Composable
private fun EntryGlyph(e: EntryUi, selected: MutableState<Set<String>>) {
    // Selection is keyed by path. Reading selected.value inside the composable makes the glyph
    // recompose whenever the set changes.
    val isSelected = e.path in selected.value
    if (isSelected) {
        GlyphTile(Icons.Rounded.CheckCircle, null, tint = Keel.colors.signalText)
    } else {
        // Any kind other than Dir or Link falls back to the file icon.
        val ico = when (e.kind) {
            EntryKind.Dir -> Icons.Rounded.Folder
            EntryKind.Link -> Icons.Rounded.Link
            else -> Icons.AutoMirrored.Rounded.InsertDriveFile
        }
        // Only directories get the signal tint, and links share ink2 with plain files.
        val tint = if (e.kind == EntryKind.Dir) Keel.colors.signalText else Keel.colors.ink2
        GlyphTile(ico, null, tint = tint)
    }
}
