/*
 * Makes and checks two-part signatures in which an Ed25519 signature and an ML-DSA signature are
 * taken over the same domain-prefixed message, and both must pass. A suite number picks the ML-DSA
 * parameter set, its signature length and the wire field name from a fixed table. sign fails
 * loudly on an unknown suite, while verify answers false for any bad suite, field, encoding,
 * length or key, and never throws.
 */
package dev.keel.core.members

import java.util.Base64

import org.bouncycastle.crypto.CryptoException
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.MLDSAParameters
import org.bouncycastle.crypto.params.MLDSAPrivateKeyParameters
import org.bouncycastle.crypto.params.MLDSAPublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.signers.MLDSASigner

/**
 * The hybrid signature — Ed25519 AND ML-DSA, both must verify.
 */
internal object HybridSig {

    /** Ed25519 signature length. */
    internal const val ED25519_BYTES = 64

    /** ML-DSA-65 signature length. */
    internal const val MLDSA65_BYTES = 3309

    /** ML-DSA-65 public key length. */
    internal const val MLDSA65_PK_BYTES = 1952

    // Per-suite ML-DSA parameters and public-key/signature byte lengths.
    class Level(
        val params: MLDSAParameters,
        val field: String,
        val pkBytes: Int,
        val sigBytes: Int,
    )

    /**
     * Suite 1 maps to ML-DSA-65 and suite 2 to ML-DSA-87, and no other suite is accepted; a
     * suite's field string must match HybridSignature.field exactly when verifying.
     */
    private val LEVELS = mapOf(
        1 to Level(MLDSAParameters.ml_dsa_65, "mldsa65", MLDSA65_PK_BYTES, MLDSA65_BYTES),
        2 to Level(MLDSAParameters.ml_dsa_87, "mldsa87", 2592, 4627),
    )

    /** The signature-level parameters of a crypto suite; throws if unknown. */
    fun levelOf(suite: Int): Level =
        LEVELS[suite] ?: throw MemberCryptoException("unsupported key suite")

    /**
     * The signed message: the domain string, one 0x00 byte, then the data —
     * so a signature for one purpose can never verify for another.
     */
    private fun message(domain: String, data: ByteArray): ByteArray =
        domain.toByteArray(Charsets.US_ASCII) + byteArrayOf(0x00) + data

    /** An Ed25519 public key (32 bytes) derived from its seed. */
    fun ed25519Public(seed: ByteArray): ByteArray =
        Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded

    /** An ML-DSA public key (suite level; defaults to ML-DSA-65, suite 1). */
    fun mldsaPublic(xi: ByteArray, suite: Int = 1): ByteArray =
        MLDSAPrivateKeyParameters(levelOf(suite).params, xi).publicKey

    /**
     * Hybrid-sign [data] under [domain]: Ed25519 (RFC 8032) plus ML-DSA at the
     * suite level (FIPS 204).
     */
    @Throws(CryptoException::class)
    fun sign(
        ed25519Seed: ByteArray,
        mldsaSeed: ByteArray,
        domain: String,
        data: ByteArray,
        suite: Int = 1,
    ): HybridSignature {
        // An unknown suite throws MemberCryptoException here, before any key is parsed or any
        // signing is done.
        val level = levelOf(suite)
        // Both signers get this same buffer; a 5-character domain with 10 data bytes gives a
        // 16-byte message, counting the 0x00 separator.
        val msg = message(domain, data)
        val edSigner = Ed25519Signer().apply {
            init(true, Ed25519PrivateKeyParameters(ed25519Seed, 0))
            update(msg, 0, msg.size)
        }
        // Ed25519 output here is the fixed 64 bytes that verify later insists on.
        val edSig = edSigner.generateSignature()
        val dsaSigner = MLDSASigner().apply {
            init(true, MLDSAPrivateKeyParameters(level.params, mldsaSeed))
            update(msg, 0, msg.size)
        }
        val dsaSig = dsaSigner.generateSignature()
        val b64 = Base64.getEncoder()
        // The signature is tagged with the suite's field, such as mldsa87 for suite 2, so verify
        // can reject it if it is checked against a different suite.
        return HybridSignature(b64.encodeToString(edSig), b64.encodeToString(dsaSig), level.field)
    }

    /**
     * True only when BOTH the Ed25519 and the ML-DSA signature verify, at the
     * suite [suite]'s sizes and carrying its canonical `mldsa<level>` field.
     */
    fun verify(
        ed25519Pk: ByteArray,
        mldsaPk: ByteArray,
        domain: String,
        data: ByteArray,
        sig: HybridSignature,
        suite: Int = 1,
    ): Boolean {
        // Unlike levelOf, an unknown suite gives false here instead of an exception.
        val level = LEVELS[suite] ?: return false
        if (sig.field != level.field) return false
        // An undecodable Base64 value for either half makes the whole signature fail.
        val edSig = Bytes.canonicalB64(sig.ed25519) ?: return false
        val dsaSig = Bytes.canonicalB64(sig.mldsa) ?: return false
        // Lengths are checked before any crypto runs: a suite-2 signature must decode to exactly
        // 64 and 4627 bytes.
        if (edSig.size != ED25519_BYTES || dsaSig.size != level.sigBytes) return false
        val msg = message(domain, data)
        // The key constructors and signers may throw on a malformed public key, so the catch below
        // turns that into false.
        return try {
            val edOk = Ed25519Signer().run {
                init(false, Ed25519PublicKeyParameters(ed25519Pk, 0))
                update(msg, 0, msg.size)
                verifySignature(edSig)
            }
            val dsaOk = MLDSASigner().run {
                init(false, MLDSAPublicKeyParameters(level.params, mldsaPk))
                update(msg, 0, msg.size)
                verifySignature(dsaSig)
            }
            // Both halves are always computed, and the result is true only if each passes.
            edOk && dsaOk
        } catch (_: Exception) {
            false // malformed input never verifies
        }
    }
}
