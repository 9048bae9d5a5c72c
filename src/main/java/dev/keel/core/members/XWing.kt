/*
 * Implements the X-Wing hybrid KEM for two ML-KEM parameter sets, pairing ML-KEM with X25519 and
 * hashing both shared secrets together with SHA3-256. The key holder keeps only a 32-byte seed,
 * which expand stretches with SHAKE256 into the ML-KEM seed and the X25519 key whenever publicKey
 * or decapsulate needs them. Encapsulation splits the recipient key, checks the ML-KEM part, runs
 * both primitives from one 64-byte seed and joins the two ciphertexts. Decapsulation splits the
 * ciphertext at the same point. Both sides pass combine the same five inputs in the same order, so
 * changing that order or a label breaks agreement with existing peers.
 */
package dev.keel.core.members

import java.security.SecureRandom
import kotlin.text.Charsets
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA3Digest
import org.bouncycastle.crypto.digests.SHAKEDigest
import org.bouncycastle.crypto.kems.MLKEMExtractor
import org.bouncycastle.crypto.kems.MLKEMGenerator
import org.bouncycastle.crypto.params.MLKEMParameters
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * X-Wing: ML-KEM hybridized with X25519, the combiner is SHA3-256.
 * The ML-KEM decapsulation key and the X25519 key are derived on the fly
 * from the 32-byte seed, kept nowhere.
 */
object XWing {
    /**
     * Holds only for suite 1, which is 1184 ML-KEM bytes plus 32 X25519 bytes; suite 2 keys are
     * 1600 bytes.
     */
    const val PUBLIC_KEY_BYTES = 1216
    /**
     * Also holds only for suite 1, as 1088 + 32; suite 2 ciphertexts are 1600 bytes, so size
     * checks use Kem.ciphertextBytes instead.
     */
    const val CIPHERTEXT_BYTES = 1120

    class Kem(
        val name: String,
        val params: MLKEMParameters,
        val mlkemPk: Int,
        val mlkemCt: Int,
        val label: ByteArray,
    ) {
        /**
         * The 32-byte X25519 part sits after the ML-KEM part in both keys and ciphertexts, so both
         * totals add 32.
         */
        val publicKeyBytes: Int = mlkemPk + 32
        val ciphertextBytes: Int = mlkemCt + 32
    }

    /**
     * Suite 1, whose label is the six ASCII bytes spelled out here and is hashed last in combine.
     */
    private val KEM_768 = Kem(
        "x-wing", MLKEMParameters.ml_kem_768, 1184, 1088,
        byteArrayOf('\\'.code.toByte(), '.'.code.toByte(), '/'.code.toByte(), '/'.code.toByte(), '^'.code.toByte(), '\\'.code.toByte()),
    )

    private val KEM_1024 = Kem(
        "x-wing-1024", MLKEMParameters.ml_kem_1024, 1568, 1568,
        "keel-xwing-1024/v1".toByteArray(Charsets.US_ASCII),
    )

    // Fail closed on unknown suites
    fun kemOf(suite: Int): Kem = when (suite) {
        1 -> KEM_768
        2 -> KEM_1024
        else -> throw MemberCryptoException("unsupported key suite")
    }

    private class Expanded(
        val mlkem: MLKEMPrivateKeyParameters,
        val skX: ByteArray,
        val pkX: ByteArray,
    )

    /**
     * SHAKE256 is deterministic, so one seed always gives the same keys. The kem argument only
     * picks the ML-KEM parameter set, so the same seed gives different ML-KEM keys per suite but
     * the same X25519 key.
     */
    private fun expand(sk: ByteArray, kem: Kem = KEM_768): Expanded {
        require(sk.size == 32) { "X-Wing secret key must be 32 bytes" }
        // Stretch the 32-byte seed into the ML-KEM seed and the X25519 key
        val expanded = ByteArray(96)
        val shake = SHAKEDigest(256)
        shake.update(sk, 0, sk.size)
        shake.doFinal(expanded, 0, 96)

        /**
         * Bytes 0–63 seed ML-KEM key generation and bytes 64–95 are the X25519 private key; the
         * two ranges must not overlap.
         */
        val mlkemSeed = expanded.copyOfRange(0, 64)
        val mlkem = MLKEMPrivateKeyParameters(kem.params, mlkemSeed)

        val skX = expanded.copyOfRange(64, 96)
        val pkX = X25519PrivateKeyParameters(skX, 0).generatePublicKey().encoded

        val e = Expanded(mlkem, skX, pkX)
        /**
         * Clearing runs only after copyOfRange has taken both parts, so the returned keys are
         * unaffected.
         */
        expanded.fill(0) // zeroize the stretched secrets
        return e
    }

    /** The X-Wing public key: the ML-KEM public key, then the X25519 public key.
     *  It is 1216 bytes for X-Wing-768, and 1600 bytes for X-Wing-1024. An unknown
     *  suite is [MemberCryptoException]; a seed that is not 32 bytes is [IllegalArgumentException]. */
    fun publicKey(sk: ByteArray, suite: Int = 1): ByteArray {
        val e = expand(sk, kemOf(suite))
        return e.mlkem.publicKey + e.pkX
    }

    private fun x25519(priv: ByteArray, pub: ByteArray): ByteArray {
        val out = ByteArray(32)
        try {
            X25519Agreement().run {
                init(X25519PrivateKeyParameters(priv, 0))
                calculateAgreement(X25519PublicKeyParameters(pub, 0), out, 0)
            }
        } catch (e: IllegalStateException) {
            // BouncyCastle reports an all-zero agreement, as from a low-order peer point, as
            // IllegalStateException. Turning it into MemberCryptoException gives callers one error
            // type.
            throw MemberCryptoException("X25519 produced an all-zero secret")
        }
        return out
    }

    private fun combine(ssM: ByteArray, ssX: ByteArray, ctX: ByteArray, pkX: ByteArray, kem: Kem = KEM_768): ByteArray {
        val sha3 = SHA3Digest(256)
        // The order is ssM, ssX, ctX, pkX, label. Both sides must supply identical values: ctX is
        // the sender's ephemeral X25519 public key and pkX is the recipient's X25519 public key.
        for (part in listOf<ByteArray>(ssM, ssX, ctX, pkX, kem.label)) {
            sha3.update(part, 0, part.size)
        }
        return ByteArray(32).also { sha3.doFinal(it, 0) }
    }

    /**
     * Modulus check on the ML-KEM encapsulation key: every 12-bit coefficient,
     * packed two to three bytes before the trailing 32 bytes, must be below 3329.
     */
    private fun validMlkemPk(pk: ByteArray): Boolean {
        // Each 3-byte group packs two 12-bit coefficients. The first is byte i plus the low nibble
        // of i+1; the second is the high nibble of i+1 plus byte i+2. Bytes FF 0F give 0xFFF =
        // 4095 ≥ 3329, which is rejected. For 1184 bytes the loop covers 1152 bytes, or 768
        // coefficients, and the trailing 32 bytes are not checked.
        for (i in 0 until pk.size - 32 step 3) {
            if ((pk[i].toInt() and 0xFF) or ((pk[i + 1].toInt() and 0x0F) shl 8) >= 3329) return false
            if (((pk[i + 1].toInt() and 0xFF) ushr 4) or ((pk[i + 2].toInt() and 0xFF) shl 4) >= 3329) return false
        }
        return true
    }

    /**
     * Encapsulate deterministically, given the 64 byte encapsulation seed
     * (32 for ML-KEM then 32 for X25519).
     */
    @Suppress("ReturnCount")
    fun encapsulateDerand(pk: ByteArray, eseed: ByteArray, suite: Int = 1): Pair<ByteArray, ByteArray> {
        val kem = kemOf(suite)
        if (pk.size != kem.publicKeyBytes) throw MemberCryptoException("X-Wing public key must be ${kem.publicKeyBytes} bytes")
        require(eseed.size == 64)

        val pkM = pk.copyOfRange(0, kem.mlkemPk)
        val pkX = pk.copyOfRange(kem.mlkemPk, kem.publicKeyBytes)
        if (!validMlkemPk(pkM)) throw MemberCryptoException("invalid ML-KEM encapsulation key")

        // The second half of eseed is the ephemeral X25519 private key, and its public key becomes
        // ctX.
        val ekX = eseed.copyOfRange(32, 64)
        val ctX = X25519PrivateKeyParameters(ekX, 0).generatePublicKey().encoded
        val ssX = x25519(ekX, pkX)

        val kemGen = MLKEMGenerator(SecureRandom()) // the seed is supplied below
        // The first 32 bytes of eseed serve as the ML-KEM message, so the result depends only on
        // pk and eseed.
        val enc = kemGen.internalGenerateEncapsulated(
            MLKEMPublicKeyParameters(kem.params, pkM), eseed.copyOfRange(0, 32),
        )

        val ssM = enc.getSecret()
        val ss = combine(ssM, ssX, ctX, pkX, kem)
        // The ML-KEM ciphertext comes first and the 32-byte ctX last, matching the split in
        // decapsulate.
        val ct = enc.getEncapsulation() + ctX
        ssM.fill(0)
        ssX.fill(0)
        ekX.fill(0)

        // The shared secret is first in the pair and the ciphertext second.
        return ss to ct
    }

    /** Encapsulate with a fresh 64-byte seed drawn from [rng]. */
    fun encapsulate(pk: ByteArray, rng: Rng = Rng.SYSTEM, suite: Int = 1): Pair<ByteArray, ByteArray> =
        encapsulateDerand(pk, rng.next(64), suite)

    /** Recover the shared secret from an X-Wing ciphertext and the 32-byte decapsulation key.
     *  A ciphertext that does not fit the suite is [MemberCryptoException]; a seed that is
     *  not 32 bytes is [IllegalArgumentException]. */
    @Suppress("ReturnCount")
    fun decapsulate(ct: ByteArray, sk: ByteArray, suite: Int = 1): ByteArray {
        val kem = kemOf(suite)
        // The size is checked before expand, so a wrong-size ciphertext fails without deriving any
        // keys.
        if (ct.size != kem.ciphertextBytes) throw MemberCryptoException("X-Wing ciphertext must be ${kem.ciphertextBytes} bytes")
        val e = expand(sk, kem)
        val ctM = ct.copyOfRange(0, kem.mlkemCt)
        val ctX = ct.copyOfRange(kem.mlkemCt, kem.ciphertextBytes)

        // ML-KEM decapsulation uses implicit rejection, so a tampered ctM yields a different
        // secret rather than an exception.
        val ssM = MLKEMExtractor(e.mlkem).extractSecret(ctM)
        val ssX = x25519(e.skX, ctX)
        val ss = combine(ssM, ssX, ctX, e.pkX, kem)
        ssM.fill(0)
        ssX.fill(0)
        e.skX.fill(0)
        return ss
    }
}
