/*
 * Starts one concurrent replacing move per requested path, all sharing one counter and the
 * pre-fetched listings.
 */
package dev.keel.core.sftp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns without waiting for the launched moves.
 */
private fun CoroutineScope.moveReplacingLoop(
    moving: List<String>,
    from: Map<String, Map<String, FileEntry>>,
    r: Moves.Counter,
    files: RemoteFiles,
    destDir: String,
    there: Map<String, FileEntry>,
) = moving.forEach { p -> launch { moveReplacingEntry(from, p, r, files, destDir, there) } }
