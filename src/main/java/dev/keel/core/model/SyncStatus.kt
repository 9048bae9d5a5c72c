/*
 * Serializable snapshot of one vault's sync state; fields other than vaultId and state can be
 * omitted and take their defaults.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncStatus(
    val vaultId: String,
    val state: SyncState,
    val lastSyncAt: Long? = null,
    val message: String? = null,
    val warnings: List<String>? = null,
    val action: String? = null,
    val memberKeys: Boolean = false,
)
