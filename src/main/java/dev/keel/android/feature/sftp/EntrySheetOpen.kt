/*
 * On invoke, stores this entry in the shared sheetFor state and replaces any entry held there
 * before.
 */
package dev.keel.android.feature.sftp

import androidx.compose.runtime.MutableState

private class EntrySheetOpen(
    private val e: EntryUi,
    private val sheetFor: MutableState<EntryUi?>,
) : () -> Unit {
    override fun invoke() { sheetFor.value = e }
}
