/*
 * Lists the destination directory and the moving paths' source directories at the same time, then
 * returns both name maps together.
 */
package dev.keel.core.sftp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private suspend fun CoroutineScope.moveReplacingPair(
    files: RemoteFiles,
    destDir: String,
    moving: List<String>
): Pair<Map<String, FileEntry>, Map<String, Map<String, FileEntry>>> {
    val there = async { Moves.byName(files, destDir) }

    // Keyed by source directory, then by entry name.
    val from = async { Moves.sources(files, moving) }
    return Pair(there.await(), from.await())
}
