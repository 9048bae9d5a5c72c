package dev.keel.core.vault

import kotlinx.serialization.Serializable

/** On-disk wrapper JSON: { format, version, vaultId, body }. */
@Serializable
data class DataFile(
    val format: String,
    val version: Int,
    val vaultId: String,
    val body: Envelope,
)
