/*
 * Turns vault change notifications into scheduled syncs, ignoring changes that sync made.
 */
package dev.keel.core.sync

import dev.keel.core.vault.ChangeInfo
import dev.keel.core.vault.ChangeSource

import kotlinx.coroutines.flow.FlowCollector

/** Schedule a sync for every vault changed by anything other than sync itself. */
internal class StartChangeCollector(private val engine: SyncEngine) : FlowCollector<ChangeInfo> {
    override suspend fun emit(value: ChangeInfo) {
        // This stops a sync's own writes from scheduling it again.
        if (value.source == ChangeSource.SYNC) return
        // One change can name several vaults, and each is scheduled separately.
        value.vaultIds.forEach { engine.scheduleSoon(it) }
    }
}
