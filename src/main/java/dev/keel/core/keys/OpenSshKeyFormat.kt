/*
 * Reads and writes private keys in OpenSSH's own container, "openssh-key-v1" (the
 * "-----BEGIN OPENSSH PRIVATE KEY-----" armor). One key per file; the private section is either
 * plain (cipher "none") or encrypted with aes256-ctr under a key and IV drawn from bcrypt_pbkdf
 * (sshj's BCrypt) of the passphrase. Key fields are written by KeyMaterial.writePrivateFields and
 * read back here in the same per-type order, which also covers ssh-mldsa44-ed25519, a type no
 * outside reader knows. Other ciphers are left to sshj by SshKeys.load.
 */
package dev.keel.core.keys

import com.hierynomus.sshj.userauth.keyprovider.bcrypt.BCrypt
import dev.keel.core.InvalidKeyException
import dev.keel.core.PassphraseRequiredException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The openssh-key-v1 private key format. */
object OpenSshKeyFormat {
    private const val BEGIN = "-----BEGIN OPENSSH PRIVATE KEY-----"
    private const val END = "-----END OPENSSH PRIVATE KEY-----"
    private val MAGIC = "openssh-key-v1\u0000".toByteArray(Charsets.US_ASCII)

    /** The only cipher written when a passphrase is given, as ssh-keygen does. */
    private const val CIPHER = "aes256-ctr"
    private const val KDF = "bcrypt"
    /** ssh-keygen's defaults: 16 bytes of salt and 16 bcrypt rounds. */
    private const val SALT_BYTES = 16
    private const val ROUNDS = 16
    private const val KEY_BYTES = 32
    private const val IV_BYTES = 16

    private val random = SecureRandom()

    /** The parts of the container that are readable without the passphrase. */
    class Header(
        val cipher: String,
        val kdf: String,
        val kdfOptions: ByteArray,
        /** Wire blob of the (single) public key. */
        val publicBlob: ByteArray,
        /** The private section, still encrypted when [cipher] is not "none". */
        val privateSection: ByteArray,
    )

    /** A decoded private key with the comment stored beside it. */
    class Decoded(val material: KeyMaterial, val comment: String)

    /** True when [text] carries the OpenSSH private-key armor. */
    fun isOpenSsh(text: String): Boolean = text.trimStart().startsWith(BEGIN)

    /** Whether [decode] can open a key encrypted with [cipher]. */
    fun supportsCipher(cipher: String): Boolean = cipher == "none" || cipher == CIPHER

    /** The header of an OpenSSH private key, or null when [text] isn't one or is malformed. */
    fun header(text: String): Header? {
        if (!isOpenSsh(text)) return null
        val body = text.trim().substringAfter(BEGIN).substringBefore(END)
            .filterNot { it.isWhitespace() }
        return runCatching {
            val raw = Base64.getDecoder().decode(body)
            require(raw.size > MAGIC.size && raw.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) { "magic" }
            val r = WireReader(raw, MAGIC.size)
            val cipher = r.text()
            val kdf = r.text()
            val kdfOptions = r.string()
            // Only single-key files are written by OpenSSH and read here.
            require(r.int() == 1) { "key count" }
            Header(cipher, kdf, kdfOptions, r.string(), r.string())
        }.getOrNull()
    }

    /**
     * Decode the private key in [text]. Throws [PassphraseRequiredException] when the key is
     * encrypted and [passphrase] is missing (missing = true) or wrong (missing = false), and
     * [InvalidKeyException] for a malformed key, an unsupported cipher or key type.
     */
    fun decode(text: String, passphrase: String?): Decoded {
        val h = header(text) ?: throw InvalidKeyException("The OpenSSH key is malformed.")
        val plain = when {
            h.cipher == "none" -> h.privateSection
            !supportsCipher(h.cipher) -> throw InvalidKeyException("The cipher ${h.cipher} is not supported.")
            h.kdf != KDF -> throw InvalidKeyException("The key derivation ${h.kdf} is not supported.")
            passphrase.isNullOrEmpty() -> throw PassphraseRequiredException(true)
            else -> crypt(Cipher.DECRYPT_MODE, h.kdfOptions, passphrase, h.privateSection)
        }
        val r = WireReader(plain)
        val ok = runCatching { r.uint32() == r.uint32() }.getOrDefault(false)
        // The two check integers only match after a right decryption.
        if (!ok) {
            if (h.cipher != "none") throw PassphraseRequiredException(false)
            throw InvalidKeyException("The OpenSSH key is malformed.")
        }
        return try {
            val material = readPrivate(r)
            val comment = r.text()
            // Padding is 1, 2, 3, … up to the cipher's block size.
            r.rest().forEachIndexed { i, b -> require(b.toInt() == i + 1) { "padding" } }
            Decoded(material, comment)
        } catch (e: InvalidKeyException) {
            throw e
        } catch (e: Exception) {
            throw InvalidKeyException("The OpenSSH key is malformed.", e)
        }
    }

    /**
     * [material] as an armored OpenSSH private key with [comment], encrypted with aes256-ctr
     * under [passphrase] when one is given (null or empty gives an unencrypted key).
     */
    fun encode(material: KeyMaterial, comment: String, passphrase: String? = null): String {
        val encrypt = !passphrase.isNullOrEmpty()
        val check = random.nextInt().toLong() and 0xFFFFFFFFL
        val priv = WireWriter().uint32(check).uint32(check)
        material.writePrivateFields(priv)
        priv.string(comment)
        val block = if (encrypt) 16 else 8
        var pad = 1
        while (priv.size % block != 0) priv.raw(byteArrayOf(pad++.toByte()))

        val kdfOptions = if (encrypt) {
            val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
            WireWriter().string(salt).uint32(ROUNDS.toLong()).bytes()
        } else {
            ByteArray(0)
        }
        val section = if (encrypt) crypt(Cipher.ENCRYPT_MODE, kdfOptions, passphrase!!, priv.bytes()) else priv.bytes()
        val blob = WireWriter().raw(MAGIC)
            .string(if (encrypt) CIPHER else "none")
            .string(if (encrypt) KDF else "none")
            .string(kdfOptions)
            .uint32(1)
            .string(material.publicBlob())
            .string(section)
            .bytes()
        // ssh-keygen wraps the base64 at 70 columns.
        val b64 = Base64.getEncoder().encodeToString(blob).chunked(70).joinToString("\n")
        return "$BEGIN\n$b64\n$END\n"
    }

    /** aes256-ctr over [data] with key and IV from bcrypt_pbkdf(passphrase, salt, rounds). */
    private fun crypt(mode: Int, kdfOptions: ByteArray, passphrase: String, data: ByteArray): ByteArray {
        val o = WireReader(kdfOptions)
        val salt = o.string()
        val rounds = o.int()
        val derived = ByteArray(KEY_BYTES + IV_BYTES)
        BCrypt().pbkdf(passphrase.toByteArray(Charsets.UTF_8), salt, rounds, derived)
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(
            mode,
            SecretKeySpec(derived.copyOfRange(0, KEY_BYTES), "AES"),
            IvParameterSpec(derived.copyOfRange(KEY_BYTES, KEY_BYTES + IV_BYTES)),
        )
        return cipher.doFinal(data)
    }

    /** One key's private fields, in the order KeyMaterial.writePrivateFields writes them. */
    private fun readPrivate(r: WireReader): KeyMaterial = when (val type = r.text()) {
        "ssh-ed25519" -> {
            val pub = r.string()
            // The private string is seed || pub.
            KeyMaterial.Ed25519(r.string().copyOfRange(0, 32), pub)
        }
        "ssh-rsa" -> {
            val n = r.mpint()
            val e = r.mpint()
            val d = r.mpint()
            val iqmp = r.mpint()
            val p = r.mpint()
            val q = r.mpint()
            KeyMaterial.Rsa(n, e, d, p, q, iqmp)
        }
        "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521" ->
            KeyMaterial.Ecdsa(r.text(), r.string(), r.mpint())
        MldsaEd25519.NAME -> {
            val pub = r.string()
            KeyMaterial.MldsaEd25519Key(r.string(), pub)
        }
        else -> throw InvalidKeyException("Keys of type $type are not supported. Use Ed25519, RSA or ECDSA.")
    }
}
