/*
 * Duplicates remote entries in order, using the model's exec and archiveTmp, and returns a Done
 * carrying every new path for undo.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.Archives
import dev.keel.core.sftp.RemoteFiles

/**
 * Make duplicates of [items] in place. Returns a result whose undo removes the new copies.
 */
internal suspend fun duplicateItems(
    files: RemoteFiles,
    items: List<EntryUi>,
    model: SftpViewModel,
): SftpViewModel.Done {
    val copies = items.map {
        // Archives.duplicate's copy into the item's own folder; copyInto also takes no exec (FTP,
        // the device) and then streams the copy through the phone.
        Archives.copyInto(files, it.path, Archives.parent(it.path), model.exec, model.archiveTmp)
    }
    // One copy shows its name after the last slash; more copies show a count.
    val msg = if (copies.size == 1) "Made ${copies[0].substringAfterLast('/')}"
    else "Made ${copies.size} copies"
    return SftpViewModel.Done(msg, UndoOp.Created(copies, "Undo duplicate"))
}
