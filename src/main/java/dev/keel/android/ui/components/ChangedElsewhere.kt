/*
 * Shows a warning banner when a record open in an editor was deleted or changed elsewhere after
 * the editor loaded it. Editor screens provide an EditedRecord through LocalEditedRecord. The
 * notice finds the matching entity in the vault's live snapshot, compares its updatedAt with the
 * record's since value, and offers the record's reload callback.
 */
package dev.keel.android.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.keel.android.ui.LocalAppContainer

/**
 * Defaults to null, so a screen that provides nothing gets no notice.
 */
val LocalEditedRecord = compositionLocalOf<EditedRecord?> { null }

/**
 * The conflict notice for whatever is being edited under [LocalEditedRecord].
 */
@Composable
fun ChangedElsewhereNotice() {
    val edited = LocalEditedRecord.current ?: return
    // With no id or since value, or while busy, there is nothing to compare, so nothing is drawn.
    val record = edited.id ?: return
    val since = edited.since ?: return
    if (edited.busy) return
    val vault = LocalAppContainer.current.vault
    val state by vault.snapshot.collectAsStateWithLifecycle()
    // Nothing is compared while the vault is locked.
    val status by vault.status.collectAsStateWithLifecycle()
    if (status.locked) return
    // If no entity has the id, the record counts as deleted; otherwise its updatedAt decides.
    val current = state.entities.firstOrNull { it.id == record }
    val modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    when {
        current == null -> Banner(
            text =
                "This ${edited.noun} was deleted while you were editing it (by a sync or on another device). " +
                    "Saving adds it back; closing leaves it deleted.",
            modifier = modifier,
            tone = BannerTone.Warning,
            icon = Icons.Rounded.WarningAmber,
        )
        // Strictly greater: with since 1000, updatedAt 1200 shows the change banner, while an
        // equal 1000 shows nothing.
        current.updatedAt > since -> Banner(
            text =
                "This ${edited.noun} was changed while you were editing it (by a sync or on another device). " +
                    "Saving replaces those changes with yours. Reload shows the new version and drops your edits.",
            modifier = modifier,
            tone = BannerTone.Warning,
            icon = Icons.Rounded.WarningAmber,
            trailing = { QuietButton("Reload", edited.reload) },
        )
        else -> {}
    }
}
