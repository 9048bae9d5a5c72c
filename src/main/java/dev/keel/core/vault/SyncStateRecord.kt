/*
 * Defines a serializable sync-state record in which every field is optional.
 */
package dev.keel.core.vault

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Each field defaults to null, so kotlinx decoding accepts input that lacks any key.
 */
@Serializable
data class SyncStateRecord(
    val lastSyncAt: Long? = null,
    val syncId: String? = null,
    val seq: Long? = null,
    val writtenAt: Long? = null,
    val mode: String? = null,
    val chain: List<JsonObject>? = null,
    val epoch: Int? = null,
    val epochKey: String? = null,
    val migrating: Boolean? = null,
)
