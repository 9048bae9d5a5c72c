/*
 * Provides ML-KEM-768 as a Kem through Bouncy Castle. keyPair generates a fresh key pair, keeps
 * the private half in a field and returns the encoded public key. decapsulate then uses that
 * stored private key to recover the shared secret from the peer's ciphertext. keyPair must run
 * before decapsulate, and each call to keyPair replaces the stored key.
 */
package dev.keel.core.ssh

import java.security.SecureRandom

import org.bouncycastle.crypto.generators.MLKEMKeyPairGenerator
import org.bouncycastle.crypto.kems.MLKEMExtractor
import org.bouncycastle.crypto.params.MLKEMKeyGenerationParameters
import org.bouncycastle.crypto.params.MLKEMParameters
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters

/**
 * ML-KEM-768 via Bouncy Castle as a [Kem], holding the client's one-shot
 * private key from [keyPair] until [decapsulate].
 */
class MlKem768 : Kem {
    private var priv: MLKEMPrivateKeyParameters? = null
    /**
     * These are the byte lengths of an encoded public key and a ciphertext for the ML-KEM-768
     * parameter set.
     */
    override val publicKeyBytes = 1184
    override val ciphertextBytes = 1088

    override fun keyPair(random: SecureRandom): ByteArray {
        val gen = MLKEMKeyPairGenerator()
        gen.init(MLKEMKeyGenerationParameters(random, MLKEMParameters.ml_kem_768))
        val kp = gen.generateKeyPair()
        priv = kp.private as MLKEMPrivateKeyParameters
        return (kp.public as MLKEMPublicKeyParameters).encoded
    }

    /**
     * Throws NullPointerException if keyPair has not been called first.
     */
    override fun decapsulate(ciphertext: ByteArray): ByteArray =
        MLKEMExtractor(priv!!).extractSecret(ciphertext)
}
