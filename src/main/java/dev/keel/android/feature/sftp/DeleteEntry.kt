/*
 * Maps an entry's kind to the folder flag that the remote delete call takes.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.RemoteFiles

/**
 * Permanently removes one file or folder, telling [RemoteFiles.delete] whether the entry is a folder.
 */
internal suspend fun RemoteFiles.deleteEntry(e: EntryUi) {
    delete(e.path, e.kind == EntryKind.Dir)
}
