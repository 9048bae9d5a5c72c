/*
 * Wraps the Bouncy Castle sntrup761 KEM. keyPair makes a fresh pair, keeps the private half in
 * this instance and returns the encoded public key. decapsulate then uses that stored key to
 * recover the shared secret, so keyPair must be called first.
 */
package dev.keel.core.ssh

import java.security.SecureRandom
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKEMExtractor
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKeyGenerationParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKeyPairGenerator
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimePrivateKeyParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimePublicKeyParameters

/** sntrup761: pure-Java (Bouncy Castle) KEM. */
class Sntrup761 : Kem {
    /**
     * These are the fixed sntrup761 sizes of the encoded public key and the ciphertext.
     */
    override val publicKeyBytes = 1158
    override val ciphertextBytes = 1039
    /**
     * This stays null until keyPair runs, and each later call replaces it.
     */
    private var priv: SNTRUPrimePrivateKeyParameters? = null

    override fun keyPair(random: SecureRandom): ByteArray {
        val gen = SNTRUPrimeKeyPairGenerator()
        gen.init(SNTRUPrimeKeyGenerationParameters(random, SNTRUPrimeParameters.sntrup761))
        val kp = gen.generateKeyPair()
        priv = kp.private as SNTRUPrimePrivateKeyParameters
        return (kp.public as SNTRUPrimePublicKeyParameters).encoded
    }

    /**
     * This throws NullPointerException if keyPair hasn't run on this instance.
     */
    override fun decapsulate(ciphertext: ByteArray): ByteArray =
        SNTRUPrimeKEMExtractor(priv!!).extractSecret(ciphertext)
}
