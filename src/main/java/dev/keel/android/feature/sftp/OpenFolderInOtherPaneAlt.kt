/*
 * Forwards the entry's path to openInOtherPane only for folderLike entries, and otherwise does
 * nothing.
 */
package dev.keel.android.feature.sftp

private class OpenFolderInOtherPaneAlt(
    private val e: EntryUi,
    private val actions: SftpActions,
) : () -> Unit {
    override fun invoke() { if (e.folderLike) actions.openInOtherPane(e.path) }
}
