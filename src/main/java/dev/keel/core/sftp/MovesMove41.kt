/*
 * Moves one child entry into the target folder, passing any same-named entry already there and
 * extending the relative path.
 */
package dev.keel.core.sftp

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.movesMove41(files: RemoteFiles, entry: FileEntry, to: String, inside: Map<String, FileEntry>, rel: String, counter: Moves.Counter) {
    Moves.move(files, entry, Archives.join(to, entry.name), inside[entry.name], "$rel/${entry.name}", counter)
}
