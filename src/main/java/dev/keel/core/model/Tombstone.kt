/*
 * Stands in for a removed entity, keeping its id, vault, timestamps and kind.
 */
package dev.keel.core.model

/** Soft-delete marker. */
data class Tombstone(
    override val id: String,
    override val vaultId: String,
    override val createdAt: Long,
    override val updatedAt: Long,
    override val kind: EntityKind,
) : VaultEntity {
    /**
     * Always true, whatever the kind.
     */
    override val deleted: Boolean?
        get() = true
}
