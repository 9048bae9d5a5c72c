/*
 * Concurrently lists the destination folder by name and the source folder's children, each under
 * the counter's operation permit, and returns both together.
 */
package dev.keel.core.sftp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withPermit

private suspend fun CoroutineScope.movesMove3(counter: Moves.Counter, files: RemoteFiles, to: String, s: FileEntry): Pair<Map<String, FileEntry>, List<FileEntry>> {
    val inside = async {
        counter.op.withPermit { Moves.byName(files, to) }
    }
    val kids = async {
        counter.op.withPermit { files.list(s.path) }
    }
    return inside.await() to kids.await()
}
