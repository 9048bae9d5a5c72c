/*
 * Wraps container opening as a suspend function from ciphertext to document, using one record's
 * sync id and the engine's key cache.
 */
package dev.keel.core.sync

import dev.keel.core.vault.SyncStateRecord

/** Opens a legacy member with the engine's key cache. */
private class LegacyMemberOpener(
    private val name: String,
    private val engine: SyncEngine,
    private val record: SyncStateRecord,
) : suspend (String) -> PortableDoc {
    /**
     * Always opens in the sync format and returns only the container's document.
     */
    override suspend operator fun invoke(ct: String): PortableDoc =
        SyncContainer
            .open(ct, ContainerFormat.SYNC, name, engine.keys, record.syncId)
            .doc
}
