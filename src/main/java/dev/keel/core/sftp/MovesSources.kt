/*
 * Lists each distinct parent directory of the paths in the given scope, then collects the listings
 * into a map keyed by directory.
 */
package dev.keel.core.sftp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Lists each distinct parent directory of [paths] once, concurrently,
 * keyed by directory.
 */
internal class MovesSources(
    private val paths: List<String>,
    private val files: RemoteFiles
) {
    suspend operator fun invoke(scope: CoroutineScope): Map<String, Map<String, FileEntry>> {
        val dirs = paths.map { Archives.parent(it) }.distinct()
        // Every listing starts before any is awaited, so they all run concurrently.
        val results = dirs.map { d -> d to scope.async { files.list(d).associateBy { it.name } } }
        return results.associate { (d, deferred) -> d to deferred.await() }
    }
}
