/*
 * Reports which moved paths would collide with names already in the destination, fetching the
 * destination and source listings concurrently.
 */
package dev.keel.core.sftp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Names already present in destDir; a folder landing on a folder is reported with a trailing "/".
private suspend fun CoroutineScope.movesClashes2(paths: List<String>, files: RemoteFiles, destDir: String): List<String> {
    val moving = paths.filter { !Moves.sameFolder(it, destDir) }
    // Skips both listings when nothing actually leaves its folder.
    if (moving.isEmpty()) return emptyList()
    val deferred = async { Moves.byName(files, destDir) }
    val sources = Moves.sources(files, moving)
    return moving.mapNotNull { p ->
        deferred.await()[Archives.base(p)]?.let { dst ->
            val s = sources[Archives.parent(p)]?.get(Archives.base(p))
            // If the source entry cannot be found, the path is dropped even when its name exists
            // in destDir.
            s?.let { if (with(Moves) { it.folder && dst.folder }) Archives.base(p) + "/" else Archives.base(p) }
        }
    }
}
