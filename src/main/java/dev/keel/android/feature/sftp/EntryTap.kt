/*
 * Binds one entry to the tap callback, making a no-argument click handler.
 */
package dev.keel.android.feature.sftp

private class EntryTap(
    private val tap: (EntryUi) -> Unit,
    private val e: EntryUi,
) : () -> Unit {
    override fun invoke() = tap(e)
}
