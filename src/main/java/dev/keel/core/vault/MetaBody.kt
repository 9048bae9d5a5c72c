/*
 * Holds one serializable metadata record grouping vault records with string-keyed sync
 * passphrases, sync state, credential overlays and trust records.
 */
package dev.keel.core.vault

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoded input that lacks a field gets schema 1 or an empty
 * collection instead of failing.
 */
@Serializable
data class MetaBody(
    val schema: Int = 1,
    val vaults: List<VaultRecord> = emptyList(),
    val syncPassphrases: Map<String, String> = emptyMap(),
    val syncState: Map<String, SyncStateRecord> = emptyMap(),
    val overlays: Map<String, CredOverlay> = emptyMap(),
    val trusted: Map<String, TrustRecord> = emptyMap(),
)
