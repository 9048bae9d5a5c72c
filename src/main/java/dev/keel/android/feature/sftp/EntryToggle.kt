/*
 * Binds one entry to the toggle callback, making a no-argument handler.
 */
package dev.keel.android.feature.sftp

private class EntryToggle(
    private val toggle: (EntryUi) -> Unit,
    private val e: EntryUi,
) : () -> Unit {
    override fun invoke() = toggle(e)
}
