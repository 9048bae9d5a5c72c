/*
 * Calls openInOtherPane with the entry's path only when the entry is folderLike, and otherwise
 * does nothing.
 */
package dev.keel.android.feature.sftp

private class OpenFolderInOtherPane(
    private val e: EntryUi,
    private val actions: SftpActions,
) : () -> Unit {
    override fun invoke() { if (e.folderLike) actions.openInOtherPane(e.path) }
}
