/*
 * Turns a tap callback and one entry into a no-argument handler.
 */
package dev.keel.android.feature.sftp

internal class TapEntryAction(
    private val tap: (EntryUi) -> Unit,
    private val entry: EntryUi,
) : () -> Unit {
    override fun invoke() = tap(entry)
}
