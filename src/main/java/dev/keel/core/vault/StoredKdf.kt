package dev.keel.core.vault

import kotlinx.serialization.Serializable

/**
 * The key-derivation parameters for a passphrase vault. `name` defaults to "scrypt".
 */
@Serializable
data class StoredKdf(
    val name: String = "scrypt",
    val salt: String,
    val N: Int,
    val r: Int,
    val p: Int,
)
