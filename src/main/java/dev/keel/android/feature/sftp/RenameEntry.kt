/*
 * Renames a remote entry to a sibling path and returns the reversible record.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.RemoteFiles

/** Rename in place keeping the parent dir. Returns the Undo op + success msg. */
internal suspend fun renameEntry(files: RemoteFiles?, e: EntryUi, newName: String): SftpViewModel.Done {
    val parent = e.path.substringBeforeLast('/')
    // /home/a.txt renamed to " b " targets /home/b.
    val target = "$parent/${newName.trim()}"
    files!!.rename(e.path, target)
    return SftpViewModel.Done("Renamed", UndoOp.Renamed(e.path, target))
}
