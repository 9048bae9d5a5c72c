/*
 * Fans a directory's children out into concurrent moves, one launched coroutine each.
 */
package dev.keel.core.sftp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns before the moves finish; every child shares the same counter r.
 */
private fun CoroutineScope.moveChildren(
    children: List<FileEntry>,
    files: RemoteFiles,
    to: String,
    inside: Map<String, FileEntry>,
    rel: String,
    r: Moves.Counter,
) = children.forEach { child -> launch { movesMove41(files, child, to, inside, rel, r) } }
