/*
 * Applies the given mode unchanged to one item's path through chmod.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.RemoteFiles

/**
 * Sets one item's permission bits to `mode`.
 */
suspend fun SftpViewModel.changeMode(files: RemoteFiles, item: EntryUi, mode: Int) {
    files.chmod(item.path, mode)
}
