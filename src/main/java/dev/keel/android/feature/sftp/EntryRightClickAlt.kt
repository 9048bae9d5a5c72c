/*
 * Adapts rightClick to an Offset handler: the pointer position is ignored and only the bound entry
 * is passed.
 */
package dev.keel.android.feature.sftp

import androidx.compose.ui.geometry.Offset

private class EntryRightClickAlt(
    private val rightClick: (EntryUi) -> Unit,
    private val e: EntryUi,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) = rightClick(e)
}
