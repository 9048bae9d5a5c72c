/*
 * Turns a toggle callback and one entry into a no-argument handler.
 */
package dev.keel.android.feature.sftp

internal class ToggleEntryAction(
    private val toggle: (EntryUi) -> Unit,
    private val entry: EntryUi,
) : () -> Unit {
    override fun invoke() = toggle(entry)
}
