/*
 * Implements the composite ssh-mldsa44-ed25519 scheme with Bouncy Castle. The 64-byte private
 * keydata holds two 32-byte seeds, ML-DSA-44 from the first half and Ed25519 from the second. sign
 * and verify both run the caller's message through message first, then split keys and signatures
 * at fixed offsets with the ML-DSA-44 part first. blob wraps a public key in SSH wire format
 * through WireWriter. The only shared state is one SecureRandom, used both to generate keys and to
 * randomize ML-DSA signing.
 */
package dev.keel.core.keys

import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.MLDSAParameters
import org.bouncycastle.crypto.params.MLDSAPrivateKeyParameters
import org.bouncycastle.crypto.params.MLDSAPublicKeyParameters
import org.bouncycastle.crypto.params.ParametersWithContext
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.signers.MLDSASigner

/**
 * Composite SSH signature `ssh-mldsa44-ed25519`: ML-DSA-44 and Ed25519 both
 * sign one message, and both must verify. The ML-DSA leg signs with
 * [LABEL] as its context and a SecureRandom.
 *
 * Signed bytes:
 *   Prefix || Label || 0x00 || SHA-512(M)
 * Private key: seed(ML-DSA-44) || seed(Ed25519).
 * Public key: ML-DSA-44 pk || Ed25519 pk; signature: ML-DSA-44 sig || Ed25519 sig.
 */
object MldsaEd25519 {
    const val NAME = "ssh-mldsa44-ed25519"

    /**
     * Fixed ML-DSA-44 public key and signature lengths, which verify uses as split offsets.
     */
    const val MLDSA_PK = 1312
    const val MLDSA_SIG = 2420
    const val PUBLIC_BYTES = 1344 // MLDSA_PK + 32 (Ed25519 pk)
    const val SIGNATURE_BYTES = 2484 // MLDSA_SIG + 64 (Ed25519 sig)
    const val PRIVATE_BYTES = 64 // seed(ML-DSA-44) || seed(Ed25519)

    private val PREFIX = "CompositeAlgorithmSignatures2025".toByteArray(Charsets.US_ASCII)
    /**
     * LABEL is both part of the signed bytes and the ML-DSA context string, so a verifier must use
     * the same value in both places.
     */
    private val LABEL = "COMPSIG-MLDSA44-Ed25519-SHA512".toByteArray(Charsets.US_ASCII)

    /**
     * Shared by generate and the ML-DSA leg of sign.
     */
    private val random = SecureRandom()

    /** The byte string both legs sign. */
    fun message(m: ByteArray): ByteArray =
        PREFIX + LABEL + byteArrayOf(0) + MessageDigest.getInstance("SHA-512").digest(m)

    /** Fresh random 64-byte composite private keydata. */
    fun generate(): ByteArray = ByteArray(PRIVATE_BYTES).also { random.nextBytes(it) }

    /** Expand the composite private keydata to the 1344-byte public key. */
    fun publicKey(seeds: ByteArray): ByteArray {
        require(seeds.size == PRIVATE_BYTES) { "an $NAME private key is $PRIVATE_BYTES bytes" }
        // The first 32 bytes are the ML-DSA-44 seed, which Bouncy Castle expands to the 1312-byte
        // public key.
        val mldsaPk =
            MLDSAPrivateKeyParameters(MLDSAParameters.ml_dsa_44, seeds.copyOfRange(0, PRIVATE_BYTES / 2)).publicKey
        // The Ed25519 constructor reads 32 bytes from offset 32, the second half of seeds.
        val ed25519Pk =
            Ed25519PrivateKeyParameters(seeds, PRIVATE_BYTES / 2).generatePublicKey().encoded
        return mldsaPk + ed25519Pk
    }

    /** Sign [m] with the composite private keydata; returns the 2484-byte signature. */
    fun sign(seeds: ByteArray, m: ByteArray): ByteArray {
        require(seeds.size == PRIVATE_BYTES) { "an $NAME private key is $PRIVATE_BYTES bytes" }
        val msg = message(m)
        val mldsa = MLDSASigner()
        // The ML-DSA leg signs msg rather than m, with LABEL as context and randomness from
        // random, so its 2420 bytes differ on each call. The Ed25519 part is deterministic.
        mldsa.init(
            true,
            ParametersWithContext(
                ParametersWithRandom(
                    MLDSAPrivateKeyParameters(MLDSAParameters.ml_dsa_44, seeds.copyOfRange(0, PRIVATE_BYTES / 2)),
                    random,
                ),
                LABEL,
            ),
        )
        mldsa.update(msg, 0, msg.size)
        val mldsaSig = mldsa.generateSignature()
        val ed25519 = Ed25519Signer()
        ed25519.init(true, Ed25519PrivateKeyParameters(seeds, PRIVATE_BYTES / 2))
        ed25519.update(msg, 0, msg.size)
        val ed25519Sig = ed25519.generateSignature()
        // The result is 2420 + 64 = 2484 bytes, matching SIGNATURE_BYTES.
        return mldsaSig + ed25519Sig
    }

    /** Raw composite verify: both legs must accept. */
    fun verify(pk: ByteArray, m: ByteArray, sig: ByteArray): Boolean {
        // Wrong lengths fail before any key is parsed, which keeps the fixed offsets below inside
        // the arrays.
        if (pk.size != PUBLIC_BYTES || sig.size != SIGNATURE_BYTES) return false
        val msg = message(m)
        return try {
            val mldsa = MLDSASigner()
            mldsa.init(
                false,
                ParametersWithContext(
                    MLDSAPublicKeyParameters(MLDSAParameters.ml_dsa_44, pk.copyOfRange(0, MLDSA_PK)),
                    LABEL,
                ),
            )
            mldsa.update(msg, 0, msg.size)
            val mldsaOk = mldsa.verifySignature(sig.copyOfRange(0, MLDSA_SIG))
            val ed25519 = Ed25519Signer()
            // The Ed25519 public key is the 32 bytes starting at offset 1312 of pk.
            ed25519.init(false, Ed25519PublicKeyParameters(pk, MLDSA_PK))
            ed25519.update(msg, 0, msg.size)
            val ed25519Ok = ed25519.verifySignature(sig.copyOfRange(MLDSA_SIG, sig.size))
            // Both legs always run, and the result is true only when both accept.
            mldsaOk && ed25519Ok
        } catch (_: Exception) {
            // Any exception raised while decoding keys or checking signatures counts as a failed
            // verification.
            false
        }
    }

    /** Public-key wire blob: string(name) || string(pk). */
    fun blob(pk: ByteArray): ByteArray = WireWriter().string(NAME).string(pk).bytes()
}
