/*
 * Packages a single vault sync as a coroutine-scope block that can be launched.
 */
package dev.keel.core.sync

import kotlinx.coroutines.CoroutineScope

/** Sync one vault; see [SyncEngine.syncVault]. */
private class SyncVaultTask(
    private val engine: SyncEngine,
    private val vaultId: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The receiver scope is unused, so the work runs in whichever scope invokes it.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        engine.syncVault(vaultId)
    }
}
