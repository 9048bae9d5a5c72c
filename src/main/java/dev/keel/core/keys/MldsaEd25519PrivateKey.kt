/*
 * Holds the 64-byte composite seeds as a JCA PrivateKey and rejects any other length. Format and
 * encoding are null, so callers read seeds directly.
 */
package dev.keel.core.keys

import java.security.PrivateKey

/**
 * The ssh-mldsa44-ed25519 private key as a [PrivateKey]: [seeds] is the raw
 * 64-byte composite private keydata (seed(ML-DSA-44) || seed(Ed25519)); it
 * has no standard encoding.
 */
class MldsaEd25519PrivateKey(val seeds: ByteArray) : PrivateKey {
    init {
        require(seeds.size == MldsaEd25519.PRIVATE_BYTES)
    }

    override fun getAlgorithm(): String = "MLDSA44-ED25519"

    override fun getFormat(): String? = null

    override fun getEncoded(): ByteArray? = null
}
