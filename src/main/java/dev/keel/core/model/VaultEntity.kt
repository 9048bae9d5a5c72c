/*
 * Defines the identity, vault, timestamps, kind and deletion flag that every vault entity shares.
 */
package dev.keel.core.model

/**
 * Common shape of every domain object in the vault.
 */
sealed interface VaultEntity {
    val id: String
    val vaultId: String

    val createdAt: Long

    val updatedAt: Long

    val kind: EntityKind

    /**
     * Nullable; a Tombstone always returns true.
     */
    val deleted: Boolean?
}
