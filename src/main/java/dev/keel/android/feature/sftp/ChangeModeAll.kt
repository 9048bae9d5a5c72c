/*
 * Applies each item's mode from modeFor, item by item in order, and returns a message that
 * reflects the count.
 */
package dev.keel.android.feature.sftp

import dev.keel.core.sftp.RemoteFiles

/**
 * Applies the mode to every selected item, each through `modeFor`.
 */
suspend fun SftpViewModel.changeModeAll(
    files: RemoteFiles,
    items: List<EntryUi>,
    mode: Int,
): SftpViewModel.Done {
    // A failing chmod stops the loop, and the earlier items stay changed.
    items.forEach { item -> files.chmod(item.path, modeFor(item, mode)) }
    return SftpViewModel.Done(
        if (items.size == 1) "Permissions changed" else "Permissions changed on ${items.size} items",
    )
}
