/*
 * Holds SSH key material for Ed25519, RSA, ECDSA and a combined ML-DSA-44/Ed25519 type, and
 * converts it between SSH wire encodings and JCA keys. Each variant builds its public blob with
 * WireWriter, and fingerprints and one-line public keys are derived from that blob.
 * writePrivateFields emits the private-section fields in a per-type order. toKeyPair rebuilds JCA
 * keys from the stored fields, while fromKeys goes the other way and picks a variant by the
 * runtime type of the private key. publicKeyFromBlob parses an SSH public blob, reading the
 * combined type itself and passing all others to sshj.
 */
package dev.keel.core.keys

import dev.keel.core.InvalidKeyException
import net.schmizz.sshj.common.Buffer
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.io.IOException
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.InvalidParameterSpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPrivateCrtKeySpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

sealed class KeyMaterial {
    abstract val sshType: String
    abstract val bits: Int

    class Ed25519(val seed: ByteArray, val pub: ByteArray) : KeyMaterial() {
        override val sshType = "ssh-ed25519"
        override val bits = 256
    }
    class Rsa(
        val n: BigInteger, val e: BigInteger, val d: BigInteger,
        val p: BigInteger, val q: BigInteger, val iqmp: BigInteger,
    ) : KeyMaterial() {
        override val sshType = "ssh-rsa"
        /**
         * Derived from the modulus, so a 3072-bit n reports 3072.
         */
        override val bits: Int get() = n.bitLength()
    }
    class Ecdsa(val curve: String, val q: ByteArray, val d: BigInteger) : KeyMaterial() {
        override val sshType = "ecdsa-sha2-$curve"
        /**
         * Parsed from the curve name: "nistp384" gives 384, and a name without a numeric suffix
         * throws NumberFormatException.
         */
        override val bits: Int get() = curve.removePrefix("nistp").toInt()
    }
    class MldsaEd25519Key(val seeds: ByteArray, val pub: ByteArray) : KeyMaterial() {
        override val sshType = "ssh-mldsa44-ed25519"
        override val bits: Int get() = 0
    }

    /**
     * The RSA blob writes e before n, while writePrivateFields writes n first, so the two orders
     * must not be unified.
     */
    fun publicBlob(): ByteArray = when (this) {
        is Ed25519 -> WireWriter().string(sshType).string(pub).bytes()
        is Rsa -> WireWriter().string(sshType).mpint(e).mpint(n).bytes()
        is Ecdsa -> WireWriter().string(sshType).string(curve).string(q).bytes()
        is MldsaEd25519Key -> MldsaEd25519.blob(pub)
    }

    fun fingerprint(): String = KnownHosts.fingerprint(publicBlob())

    /**
     * For example, publicLine("me@host") yields "ssh-ed25519 <base64> me@host", and an empty
     * comment leaves no trailing space.
     */
    fun publicLine(comment: String = ""): String = "$sshType ${Base64.getEncoder().encodeToString(publicBlob())}" +
        if (comment.isNotEmpty()) " $comment" else ""

    /** Private part, as written in OpenSSH private-key sections. */
    internal fun writePrivateFields(w: WireWriter) {
        // The Ed25519 private string is seed followed by pub concatenated, and RSA fields go n, e,
        // d, iqmp, p, q.
        when (this) {
            is Ed25519 -> w.string(sshType).string(pub).string(seed + pub)
            is Rsa -> w.string(sshType).mpint(n).mpint(e).mpint(d).mpint(iqmp).mpint(p).mpint(q)
            is Ecdsa -> w.string(sshType).string(curve).string(q).mpint(d)
            is MldsaEd25519Key -> w.string(sshType).string(pub).string(seeds)
        }
    }

    /** Rebuilds JCA keys from the stored SSH key fields. */
    @Throws(InvalidKeyException::class)
    fun toKeyPair(): KeyPair = when (this) {
        is MldsaEd25519Key -> KeyPair(MldsaEd25519PublicKey(pub), MldsaEd25519PrivateKey(seeds))
        is Ed25519 -> {
            // The raw bytes are wrapped in X.509 and PKCS#8 structures because the Bouncy Castle
            // KeyFactory only accepts encoded specs; the seed sits inside an inner OCTET STRING.
            val alg = AlgorithmIdentifier(EdECObjectIdentifiers.id_Ed25519)
            val factory = KeyFactory.getInstance("Ed25519", bc)
            val publicKey = factory.generatePublic(X509EncodedKeySpec(SubjectPublicKeyInfo(alg, pub).encoded))
            val privateKey = factory.generatePrivate(
                PKCS8EncodedKeySpec(PrivateKeyInfo(alg, DEROctetString(seed)).encoded),
            )
            KeyPair(publicKey, privateKey)
        }
        is Rsa -> {
            val factory = KeyFactory.getInstance("RSA")
            // The CRT exponents are not stored and are recomputed here as d mod (p−1) and d mod
            // (q−1).
            val privateKey = factory.generatePrivate(
                RSAPrivateCrtKeySpec(
                    n, e, d, p, q,
                    d.mod(p - BigInteger.ONE), d.mod(q - BigInteger.ONE), iqmp,
                ),
            )
            val publicKey = factory.generatePublic(RSAPublicKeySpec(n, e))
            KeyPair(publicKey, privateKey)
        }
        is Ecdsa -> {
            val spec = ecParams(curve)
            // q is an uncompressed point: 0x04 || X || Y
            val size = (bits + 7) / 8
            // Index 0 holds the 0x04 prefix and is skipped.
            val x = BigInteger(1, q.copyOfRange(1, size + 1))
            val y = BigInteger(1, q.copyOfRange(size + 1, 2 * size + 1))
            val factory = KeyFactory.getInstance("EC")
            val publicKey = factory.generatePublic(ECPublicKeySpec(ECPoint(x, y), spec))
            val privateKey = factory.generatePrivate(ECPrivateKeySpec(d, spec))
            KeyPair(publicKey, privateKey)
        }
    }

    companion object {
        /**
         * Created on first use and passed only to the Ed25519 KeyFactory, so the other key types
         * use the default JCA providers.
         */
        private val bc: BouncyCastleProvider by lazy { BouncyCastleProvider() }

        /**
         * JCA curve names for AlgorithmParameters in ecParams, while CURVE_BC_NAMES feeds the
         * Bouncy Castle table used to derive a missing public point.
         */
        private val CURVE_OID_NAMES = mapOf(
            "nistp256" to "secp256r1", "nistp384" to "secp384r1", "nistp521" to "secp521r1",
        )
        private val CURVE_BC_NAMES = mapOf(
            "nistp256" to "P-256", "nistp384" to "P-384", "nistp521" to "P-521",
        )

        /** Full EC domain parameters for a named SSH curve. */
        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidParameterSpecException::class)
        fun ecParams(curve: String): ECParameterSpec {
            // An unknown curve fails with InvalidKeyException before any JCA lookup.
            val name = CURVE_OID_NAMES[curve]
                ?: throw InvalidKeyException("Unsupported ECDSA curve $curve.")
            val params = AlgorithmParameters.getInstance("EC")
            params.init(ECGenParameterSpec(name))
            return params.getParameterSpec(ECParameterSpec::class.java)
        }

        /** NIST curve for an ECDSA key's field size, or an explicit, actionable error. */
        @Throws(InvalidKeyException::class)
        private fun curveForFieldSize(size: Int): String = when (size) {
            256 -> "nistp256"
            384 -> "nistp384"
            521 -> "nistp521"
            else -> throw InvalidKeyException("Unsupported ECDSA curve size $size. Use 256, 384 or 521.")
        }

        /** Drop a leading zero byte and left-pad, so the coordinate takes [size] bytes. */
        private fun unsigned(b: BigInteger, size: Int): ByteArray {
            // toByteArray is two's complement, so a 32-byte coordinate with its top bit set comes
            // back as 33 bytes with a leading zero; that byte is trimmed, and a 31-byte value gets
            // one zero byte prepended.
            var bytes = b.toByteArray()
            if (bytes.size > size && bytes[0] == 0.toByte()) bytes = bytes.copyOfRange(bytes.size - size, bytes.size)
            if (bytes.size < size) bytes = ByteArray(size - bytes.size) + bytes
            return bytes
        }

        @Throws(InvalidKeyException::class, IOException::class)
        fun fromKeyPair(pair: KeyPair): KeyMaterial = fromKeys(pair.private, pair.public)

        @Throws(InvalidKeyException::class, IOException::class)
        fun fromKeys(priv: java.security.PrivateKey, pub: java.security.PublicKey?): KeyMaterial = when {
            priv is MldsaEd25519PrivateKey ->
                MldsaEd25519Key(priv.seeds, MldsaEd25519.publicKey(priv.seeds))
            priv is RSAPrivateCrtKey -> Rsa(
                priv.modulus, priv.publicExponent, priv.privateExponent,
                priv.primeP, priv.primeQ, priv.crtCoefficient,
            )
            priv is ECPrivateKey -> {
                val curve = curveForFieldSize(priv.params.curve.field.fieldSize)
                val size = (curve.removePrefix("nistp").toInt() + 7) / 8
                // With an EC public key the point is rebuilt from its affine coordinates;
                // otherwise Q = d·G is computed on the curve and encoded uncompressed.
                val q = if (pub is ECPublicKey) {
                    byteArrayOf(0x04) +
                        unsigned(pub.w.affineX, size) + unsigned(pub.w.affineY, size)
                } else {
                    // getValue cannot miss here, because curveForFieldSize only returns keys that
                    // are present in CURVE_BC_NAMES.
                    val spec = ECNamedCurveTable.getParameterSpec(CURVE_BC_NAMES.getValue(curve))
                    spec.g.multiply(priv.s).normalize().getEncoded(false)
                }
                Ecdsa(curve, q, priv.s)
            }
            // The match ignores case and also accepts providers that name the algorithm "EdDSA".
            priv.algorithm.equals("Ed25519", true) || priv.algorithm.equals("EdDSA", true) -> {
                // parsePrivateKey unwraps the PKCS#8 field, and the inner OCTET STRING yields the
                // raw seed.
                val raw = ASN1OctetString.getInstance(
                    PrivateKeyInfo.getInstance(priv.encoded).parsePrivateKey(),
                ).octets
                val edPriv = Ed25519PrivateKeyParameters(raw, 0)
                // The public key is recomputed from the seed, and any pub argument is ignored for
                // this type.
                Ed25519(raw, edPriv.generatePublicKey().encoded)
            }
            else -> throw InvalidKeyException(
                "Keys of type ${priv.algorithm} are not supported. Use Ed25519, RSA or ECDSA.",
            )
        }

        @Throws(Buffer.BufferException::class)
        fun publicKeyFromBlob(blob: ByteArray): PublicKey =
            if (KnownHosts.keyTypeOf(blob) == "ssh-mldsa44-ed25519") {
                val reader = WireReader(blob)
                // Skips the key-type name so that the next string read is the public key.
                reader.text()
                MldsaEd25519PublicKey(reader.string())
            } else Buffer.PlainBuffer(blob).readPublicKey()
    }
}
