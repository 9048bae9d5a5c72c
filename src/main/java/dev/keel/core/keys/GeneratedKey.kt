package dev.keel.core.keys

/**
 * The result of a successful key generation: the private key
 * and the public key line.
 */
data class GeneratedKey(
    val type: KeyType,
    val bits: Int,
    val privateKey: String,
    val publicKey: String,
    val fingerprint: String,
    val comment: String,
    val passphrase: String?,
)
