/*
 * Reacts to each emitted flag by clearing cached keys or running a full sync.
 */
package dev.keel.core.sync

import kotlinx.coroutines.flow.FlowCollector

/** Drop keys when the flag turns false, sync everything when it turns true. */
internal class StartToggleCollector(private val engine: SyncEngine) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Every true emission triggers syncAll, including repeated trues.
        if (!value) engine.keys.clear() else engine.syncAll()
    }
}
