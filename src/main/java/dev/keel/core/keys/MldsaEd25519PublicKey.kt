/*
 * Holds the 1344-byte composite public key as a JCA PublicKey and rejects other lengths.
 * getEncoded rebuilds the SSH wire blob on every call, and equality and hashing compare the key
 * bytes by content.
 */
package dev.keel.core.keys

import java.security.PublicKey

/**
 * The ssh-mldsa44-ed25519 public key as a [java.security.PublicKey]: [raw]
 * is the 1344-byte composite public key and its encoding is the SSH wire blob.
 */
class MldsaEd25519PublicKey(val raw: ByteArray) : PublicKey {
    init {
        require(raw.size == MldsaEd25519.PUBLIC_BYTES) { "an ${MldsaEd25519.NAME} public key is ${MldsaEd25519.PUBLIC_BYTES} bytes" }
    }

    override fun getAlgorithm(): String = "MLDSA44-ED25519"

    override fun getFormat(): String = "SSH"

    override fun getEncoded(): ByteArray = MldsaEd25519.blob(raw)

    override fun equals(other: Any?): Boolean = other is MldsaEd25519PublicKey && other.raw.contentEquals(raw)

    override fun hashCode(): Int = raw.contentHashCode()
}
