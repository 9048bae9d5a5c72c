/*
 * Adapts rightClick to an Offset handler: the position is dropped and only the bound entry is
 * passed.
 */
package dev.keel.android.feature.sftp

import androidx.compose.ui.geometry.Offset

private class EntryRightClick(
    private val rightClick: (EntryUi) -> Unit,
    private val e: EntryUi,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) = rightClick(e)
}
