package dev.keel.android.feature.sftp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.keel.android.ui.components.KeelIconButton

// Trailing row content for an entry: its compare mark, if any, and a button that opens the actions sheet.
internal fun EntryRowActions(
    entry: EntryUi,
    sheetFor: MutableState<EntryUi?>,
): @Composable RowScope.() -> Unit = {
    entry.mark?.let { MarkChip(it) }
    KeelIconButton(
        icon = Icons.Rounded.MoreVert,
        contentDescription = "Actions for ${entry.name}",
        onClick = remember(entry) { { sheetFor.value = entry } },
    )
}
