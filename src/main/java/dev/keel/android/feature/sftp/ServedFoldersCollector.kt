/*
 * Stores each emitted served-folder list as a root-to-URL map for this host in screen state.
 */
package dev.keel.android.feature.sftp

import dev.keel.android.service.ServedFolders
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * The served folders on this host, keyed by their served root.
 */
internal class ServedFoldersCollector(
    private val model: SftpViewModel,
) : FlowCollector<List<ServedFolders.Served>> {

    override suspend fun emit(value: List<ServedFolders.Served>) {
        // If two entries share a root, the later entry's URL wins.
        model._state.update {
            it.copy(
                served = value.filter { e -> e.where == model.hostId }
                    .associate { e -> e.root to e.url },
            )
        }
    }
}
