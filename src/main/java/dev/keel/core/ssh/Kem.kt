/*
 * Declares the KEM operations that HybridKex needs: making a key pair, decapsulating the server's
 * ciphertext, and the byte sizes used to split its reply.
 */
package dev.keel.core.ssh

import java.security.SecureRandom

/** Minimal KEM surface the hybrid exchanges need. */
interface Kem {
    val publicKeyBytes: Int
    val ciphertextBytes: Int

    /** Generates a key pair from [random] and returns its public key. */
    fun keyPair(random: java.security.SecureRandom): ByteArray

    /** Decapsulates serverKemCiphertext, returning the shared secret. */
    fun decapsulate(ciphertext: ByteArray): ByteArray
}
