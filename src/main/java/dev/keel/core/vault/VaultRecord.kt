package dev.keel.core.vault

import dev.keel.core.model.VaultMeta
import kotlinx.serialization.Serializable

/**
 * One stored vault entry: its [meta] and the time it was last updated.
 */
@Serializable data class VaultRecord(val meta: VaultMeta, val updatedAt: Long)
