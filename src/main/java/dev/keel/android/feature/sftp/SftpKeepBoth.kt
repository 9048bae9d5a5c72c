/*
 * Moves each path with Archives.moveInto, keeping old-to-new pairs only where the path changed, so
 * the message and undo count real moves.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.Archives
import dev.keel.core.sftp.RemoteFiles

/**
 * Move [paths] into [targetDir]. Drops moves that left a path unchanged and empties the clipboard
 * when the items came from it; returns the undoable move record.
 */
internal suspend fun keepBoth(
    files: RemoteFiles,
    paths: List<String>,
    fromClip: Boolean,
    model: SftpViewModel,
    names: List<String>,
    targetDir: String,
): SftpViewModel.Done {
    val records = paths.map { it to Archives.moveInto(files, it, targetDir) }
        .filter { (oldPath, newPath) -> oldPath != newPath }
    if (fromClip) model.c.fileClipboard.clear()
    // The single name is looked up by the original path's index in paths, so names must line up
    // with paths.
    val msg = if (records.size == 1) "Moved ${names[paths.indexOf(records[0].first)]}"
    else "Moved ${records.size} items"
    // When nothing actually moved, no undo is offered.
    return SftpViewModel.Done(msg, if (records.isEmpty()) null else UndoOp.Moved(records))
}
