/*
 * Reverses one recorded remote change by issuing the opposite renames or deletes, then returns a
 * fixed "Undone" toast for the listing.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.RemoteFiles

/** Invert one [UndoOp], returning the toast the listing should show. */
suspend fun undoOperation(files: RemoteFiles, op: UndoOp): SftpViewModel.Done {
    when (op) {
        is UndoOp.Renamed -> files.rename(op.to, op.from)
        is UndoOp.Moved -> op.moves.reversed().forEach { (from, to) -> files.rename(to, from) }
        is UndoOp.Created -> op.paths.forEach { if (files.stat(it) != null) files.delete(it, recursive = true) }
        is UndoOp.Bundled -> {
            op.moves.reversed().forEach { (from, to) -> files.rename(to, from) }
            // Remove the bundle's directory once reversing the moves has left it empty.
            if (files.list(op.dir).isEmpty()) files.delete(op.dir)
        }
    }
    return SftpViewModel.Done("Undone")
}
