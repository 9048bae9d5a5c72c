/*
 * On invoke, writes this entry into sheetFor and replaces whatever entry the state held before.
 */
package dev.keel.android.feature.sftp

import androidx.compose.runtime.MutableState

private class EntrySheetOpenAlt(
    private val e: EntryUi,
    private val sheetFor: MutableState<EntryUi?>,
) : () -> Unit {
    override fun invoke() { sheetFor.value = e }
}
