package dev.keel.core.vault

import kotlinx.serialization.Serializable

/**
 * The `meta.keel` file: a small plaintext JSON header listing the protector slots, plus one sealed
 * [body] envelope carrying the real metadata.
 */
@Serializable
internal data class MetaFile(
    val format: String,
    val version: Int,
    val protectors: List<Protector>,
    val body: Envelope,
)
