/*
 * Turns SSH keys into stored SshKey records, either by generating new key material or by importing
 * pasted text in OpenSSH, PuTTY, PKCS#8 or PEM armor. Generation builds KeyMaterial with Bouncy
 * Castle and hands it to OpenSshKeyFormat.encode. Import always runs clean, then detect, then
 * isEncrypted, then load. load uses the built-in OpenSSH decoder where it can, and otherwise
 * passes the text to an sshj FileKeyProvider through loadVia. loadVia raises
 * PassphraseRequiredException for encrypted input without a passphrase, and parsePrivateKey with
 * toEntity decides whether that passphrase still has to be stored.
 */
package dev.keel.core.keys

import com.hierynomus.sshj.userauth.keyprovider.OpenSSHKeyV1KeyFile
import dev.keel.core.InvalidKeyException
import dev.keel.core.KeelException
import dev.keel.core.PassphraseRequiredException
import dev.keel.core.model.SshKey
import java.io.StringReader
import java.math.BigInteger
import java.security.KeyPair
import java.security.SecureRandom
import java.util.Base64
import net.schmizz.sshj.userauth.keyprovider.FileKeyProvider
import net.schmizz.sshj.userauth.keyprovider.PKCS8KeyFile
import net.schmizz.sshj.userauth.keyprovider.PuTTYKeyFile
import net.schmizz.sshj.userauth.password.PasswordFinder
import net.schmizz.sshj.userauth.password.Resource
import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters

/**
 * Key generation, parsing, formatting and fingerprinting.
 */
object SshKeys {

    /**
     * One SecureRandom is shared by every generator branch in generate, and it is the only state
     * the object holds.
     */
    private val random = SecureRandom()

    // -- Format helpers -----------------------------------------------------------------

    /** `ssh-ed25519` → `ed25519`, `ssh-rsa` → `rsa`, etc. */
    fun keyTypeOf(sshType: String): String = when {
        sshType == "ssh-ed25519" -> "ed25519"
        sshType == "ssh-rsa" -> "rsa"
        sshType == "ssh-mldsa44-ed25519" -> "mldsa44-ed25519"
        // Every ECDSA curve collapses to "ecdsa", so "ecdsa-sha2-nistp256" and
        // "ecdsa-sha2-nistp521" give the same result and the curve is lost. Any other string,
        // including sk- types, gives "unknown".
        sshType.startsWith("ecdsa-sha2-") -> "ecdsa"
        else -> "unknown"
    }

    /** Fingerprint of a public key blob. */
    fun fingerprint(blob: ByteArray): String = KnownHosts.fingerprint(blob)

    // -- Generation ---------------------------------------------------------------------

    /**
     * Generate a keypair.
     *
     * @param bits RSA: 2048, 3072 or 4096; ECDSA: 256, 384 or 521.
     */
    fun generate(
        type: KeyType = KeyType.MLDSA44_ED25519,
        bits: Int? = null,
        comment: String = "",
        passphrase: String? = null,
    ): GeneratedKey {
        // Each branch only yields KeyMaterial. The rest of generate does not depend on the type
        // and reads bits, the public line and the fingerprint from the material.
        val material: KeyMaterial = when (type) {
            KeyType.ED25519 -> {
                val pair = Ed25519KeyPairGenerator()
                    .apply { init(Ed25519KeyGenerationParameters(random)) }
                    .generateKeyPair()
                val priv = pair.private as Ed25519PrivateKeyParameters
                val pub = pair.public as Ed25519PublicKeyParameters
                KeyMaterial.Ed25519(priv.encoded, pub.encoded)
            }

            KeyType.RSA -> {
                // With bits null the RSA size defaults to 4096. The bits argument is ignored
                // entirely by the Ed25519 and ML-DSA branches.
                val size = bits ?: 4096
                if (size !in listOf(2048, 3072, 4096)) {
                    throw KeelException("INVALID", "RSA keys can be 2048, 3072 or 4096 bits.")
                }
                val gen = RSAKeyPairGenerator().apply {
                    // The public exponent is fixed at 65537, and the last argument is the
                    // certainty used for the primality tests on p and q.
                    init(RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, size, 112))
                }
                val priv = gen.generateKeyPair().private as RSAPrivateCrtKeyParameters
                // Only these six values go into the material; the CRT exponents that the generator
                // also produced are not passed on.
                KeyMaterial.Rsa(
                    n = priv.modulus,
                    e = priv.publicExponent,
                    d = priv.exponent,
                    p = priv.p,
                    q = priv.q,
                    iqmp = priv.qInv,
                )
            }

            KeyType.ECDSA -> {
                // With bits null the curve is nistp384, which is P-384 in the lookup below.
                val curveBits = bits ?: 384
                if (curveBits !in listOf(256, 384, 521)) {
                    throw KeelException("INVALID", "ECDSA keys can be 256, 384 or 521 bits.")
                }
                // The OpenSSH curve name ("nistp384") and the Bouncy Castle table name ("P-384")
                // come from the same number, so they always name the same curve.
                val curveName = "nistp$curveBits"
                val spec = ECNamedCurveTable.getByName("P-$curveBits")
                val domain = ECDomainParameters(spec.curve, spec.g, spec.n, spec.h, spec.seed)
                val gen = ECKeyPairGenerator().apply {
                    init(ECKeyGenerationParameters(domain, random))
                }
                val pair = gen.generateKeyPair()
                val pub = pair.public as ECPublicKeyParameters
                val priv = pair.private as ECPrivateKeyParameters
                // The public point is encoded uncompressed, which is what getEncoded(false)
                // yields, and the private scalar d goes alongside it.
                KeyMaterial.Ecdsa(curveName, pub.q.getEncoded(false), priv.d)
            }

            KeyType.MLDSA44_ED25519 -> {
                val raw = MldsaEd25519.generate()
                // The public half is derived from the raw private value rather than returned by
                // the generator.
                KeyMaterial.MldsaEd25519Key(raw, MldsaEd25519.publicKey(raw))
            }
        }

        // An empty passphrase counts as none, so "" produces an unencrypted private key and a null
        // GeneratedKey.passphrase.
        val pass = passphrase?.takeIf { it.isNotEmpty() }
        return GeneratedKey(
            type = type,
            bits = material.bits,
            privateKey = OpenSshKeyFormat.encode(material, comment, pass),
            publicKey = material.publicLine(comment),
            fingerprint = material.fingerprint(),
            comment = comment,
            passphrase = pass,
        )
    }

    // -- Storage ------------------------------------------------------------------------

    /** A generated key as a stored [SshKey]; a blank [label] is replaced by one naming the key type. */
    fun toEntity(g: GeneratedKey, label: String): SshKey {
        // The label is trimmed, and only a blank result triggers the default. For example, a
        // 3072-bit RSA key gets its wire name plus " 3072 key", while Ed25519 omits the bits
        // because its size isn't chosen.
        val name = label.trim().ifEmpty {
            if (g.type == KeyType.MLDSA44_ED25519) {
                "ML-DSA-44 + Ed25519 key"
            } else {
                g.type.wire + (if (g.type != KeyType.ED25519) " ${g.bits}" else "") + " key"
            }
        }
        // Bits of zero or less are stored as null.
        return SshKey(
            label = name,
            type = g.type.wire,
            bits = g.bits.takeIf { it > 0 },
            privateKey = g.privateKey,
            passphrase = g.passphrase,
            publicKey = g.publicKey,
            fingerprint = g.fingerprint,
        )
    }

    /**
     * An imported key as a stored [SshKey]; a blank [label] falls back to the key's comment.
     * The passphrase is kept only when the stored key still needs one.
     */
    fun toEntity(p: ParsedPrivateKey, label: String, passphrase: String? = null): SshKey {
        // An empty comment counts as absent, so the label falls back to "Imported key".
        val name = label.trim().ifEmpty { p.comment?.takeIf { it.isNotEmpty() } ?: "Imported key" }
        // For PuTTY and PKCS#8 input, needsPassphrase is false because the key was re-encoded
        // unencrypted, so any passphrase given is dropped.
        return SshKey(
            label = name,
            type = p.type,
            bits = p.bits.takeIf { it > 0 },
            privateKey = p.privateKey,
            passphrase = if (p.needsPassphrase && !passphrase.isNullOrEmpty()) passphrase else null,
            publicKey = p.publicKey,
            fingerprint = p.fingerprint,
        )
    }

    // -- Importing pasted public keys ---------------------------------------------------

    /**
     * Parse a pasted `ssh-xxxx AAAA... [comment]` line. Rejects lines that aren't public
     * keys so the user gets a clear message instead of a silent failure.
     */
    @Throws(InvalidKeyException::class)
    fun parsePublicKey(line: String): PublicKeyInfo {
        // The limit of three keeps spaces inside the comment, so "ssh-ed25519 AAAA my laptop"
        // yields the comment "my laptop".
        val parts = line.trim().split(Regex("\\s+"), limit = 3)
        if (parts.size < 2) throw InvalidKeyException(
            "This is not an OpenSSH public key line (\"ssh-ed25519 AAAA… comment\")."
        )
        val blob = try {
            // The strict decoder rejects characters outside the base64 alphabet with
            // IllegalArgumentException, which is mapped to a readable message.
            Base64.getDecoder().decode(parts[1])
        } catch (e: IllegalArgumentException) {
            throw InvalidKeyException("The public key is not valid base64.")
        }
        val type = KnownHosts.keyTypeOf(blob)
        // The type read from inside the blob must equal the leading word, which catches a line
        // whose prefix was edited or mixed with another key's data.
        if (type == null || type != parts[0]) {
            throw InvalidKeyException("The public key is malformed (type ${parts[0]} does not match its data).")
        }
        // The comment is null when the line has only two fields.
        return PublicKeyInfo(type, blob, parts.getOrNull(2), fingerprint(blob))
    }

    // -- Importing an existing private key ----------------------------------------------

    /** Which loader handles [text]. */
    private enum class Fmt { OPENSSH, PUTTY, PKCS8, PEM }

    /** Everything a load produces, before it's narrowed for display or export. */
    private class Loaded(
        val material: KeyMaterial,
        val comment: String?,
        val fmt: Fmt,
        val encrypted: Boolean,
    )

    /**
     * Parse a private key in any of the supported formats (OpenSSH, PuTTY .ppk, PKCS#8, PEM).
     *
     * PuTTY and PKCS#8 keys are re-encoded to the unencrypted OpenSSH format; the others
     * are kept as given.
     */
    fun parsePrivateKey(text: String, passphrase: String? = null): ParsedPrivateKey {
        /**
         * load does all detection and decryption, and it may throw InvalidKeyException or
         * PassphraseRequiredException.
         */
        val loaded = load(text, passphrase)
        val material = loaded.material
        val comment = loaded.comment?.takeIf { it.isNotEmpty() }
        val fmt = loaded.fmt
        val encrypted = loaded.encrypted
        return ParsedPrivateKey(
            sshType = material.sshType,
            bits = material.bits,
            publicKey = material.publicLine(comment ?: ""),
            fingerprint = material.fingerprint(),
            comment = comment,
            encrypted = encrypted,
            privateKey = // Keep keys in a format every backend can read.
                if (fmt == Fmt.PUTTY || fmt == Fmt.PKCS8) {
                    // Encoding without a passphrase makes the stored key unencrypted, which is why
                    // needsPassphrase below excludes these two formats.
                    OpenSshKeyFormat.encode(material, comment.orEmpty())
                } else {
                    // OpenSSH and PEM text is stored as pasted after cleaning, plus a trailing
                    // newline, so an encrypted original stays encrypted.
                    clean(text) + "\n"
                },
            needsPassphrase = encrypted && fmt !in listOf(Fmt.PUTTY, Fmt.PKCS8),
        )
    }

    /**
     * The public half of a key, read from the file without its passphrase: the public
     * blob of the OpenSSH header or PuTTY's `Public-Lines`. Returns null when no usable
     * public blob is found.
     */
    fun publicKeyWithoutPassphrase(text: String): PublicKeyInfo? {
        val clean = clean(text)
        // The OpenSSH header carries the public blob outside the encrypted section, so it can be
        // read without a passphrase.
        OpenSshKeyFormat.header(clean)?.let { h ->
            val type = KnownHosts.keyTypeOf(h.publicBlob) ?: return null
            return PublicKeyInfo(type, h.publicBlob, null, fingerprint(h.publicBlob))
        }
        if (clean.startsWith("PuTTY-User-Key-File-")) {
            val lines = clean.lines()
            val idx = lines.indexOfFirst { it.startsWith("Public-Lines:") }
            if (idx < 0) return null
            // Public-Lines gives how many base64 lines follow. "Public-Lines: 2" joins lines idx+1
            // and idx+2.
            val count = lines[idx].substringAfter(':').trim().toIntOrNull() ?: return null
            val blob = runCatching {
                // subList throws when fewer lines remain than the count, and runCatching turns
                // that, like a base64 error, into a null result.
                Base64.getDecoder().decode(lines.subList(idx + 1, idx + 1 + count).joinToString(""))
            }.getOrNull() ?: return null
            val type = KnownHosts.keyTypeOf(blob) ?: return null
            return PublicKeyInfo(type, blob, null, fingerprint(blob))
        }
        return null
    }

    /**
     * Input that detect rejects is reported as not encrypted instead of throwing.
     */
    fun isEncrypted(text: String): Boolean {
        val clean = clean(text)
        return when (runCatching { detect(clean) }.getOrNull() ?: return false) {
            // Cipher "none" means the key is plain, and a missing header also gives false.
            Fmt.OPENSSH -> OpenSshKeyFormat.header(clean)?.cipher?.let { it != "none" } ?: false
            // Multiline mode lets ^ match the Encryption header on any line of the .ppk text.
            Fmt.PUTTY -> Regex("(?m)^Encryption:\\s*(\\S+)").find(clean)
                ?.groupValues?.get(1)?.let { it != "none" } ?: false
            Fmt.PKCS8 -> "BEGIN ENCRYPTED PRIVATE KEY" in clean
            Fmt.PEM -> "Proc-Type: 4,ENCRYPTED" in clean
        }
    }

    /** Strips a BOM and surrounding whitespace and normalizes Windows line endings. */
    private fun clean(text: String): String =
        text.removePrefix("\uFEFF").trim().replace("\r\n", "\n")

    /** Which format [text] is in, from its armor style. Throws for non-private keys. */
    @Throws(InvalidKeyException::class)
    private fun detect(text: String): Fmt = when {
        // Order matters: OpenSSH is tested first, the PKCS#8 pattern accepts both encrypted and
        // plain armor, and the PEM pattern covers only the RSA, EC and DSA legacy headers.
        OpenSshKeyFormat.isOpenSsh(text) -> Fmt.OPENSSH
        text.startsWith("PuTTY-User-Key-File-") -> Fmt.PUTTY
        "-----BEGIN (ENCRYPTED )?PRIVATE KEY-----".toRegex().containsMatchIn(text) -> Fmt.PKCS8
        "-----BEGIN (RSA|EC|DSA) PRIVATE KEY-----".toRegex().containsMatchIn(text) -> Fmt.PEM
        // Public key text is recognized only to give a more specific error than the generic one
        // below.
        Regex("^(ssh-|ecdsa-|sk-)\\S+ [A-Za-z0-9+/=]+").containsMatchIn(text) ||
            text.startsWith("---- BEGIN SSH2 PUBLIC KEY") ->
            throw InvalidKeyException("This is a public key. Import the matching private key instead.")
        else -> throw InvalidKeyException(
            "This does not look like a private key. Paste an OpenSSH, PEM or PuTTY (.ppk) private key."
        )
    }

    /** The single choke point for loading any supported format into raw material. */
    private fun load(input: String, passphrase: String?): Loaded {
        // Cleaning first keeps a BOM or CRLF endings from defeating the startsWith checks in
        // detect.
        val text = clean(input)
        if (text.isEmpty()) throw InvalidKeyException("The key is empty.")
        val fmt = detect(text)
        // isEncrypted cleans again and detects again; its answer decides how loadVia treats the
        // passphrase.
        val encrypted = isEncrypted(text)

        return when (fmt) {
            Fmt.OPENSSH -> {
                val header = OpenSshKeyFormat.header(text)
                    ?: throw InvalidKeyException("The OpenSSH key is malformed.")
                // Ciphers the built-in decoder supports also return the embedded comment, while
                // the sshj path yields no comment.
                if (OpenSshKeyFormat.supportsCipher(header.cipher)) {
                    OpenSshKeyFormat.decode(text, passphrase)
                        .let { Loaded(it.material, it.comment, fmt, encrypted) }
                } else {
                    // Ciphers the built-in decoder doesn't handle are left to sshj.
                    Loaded(loadVia(OpenSSHKeyV1KeyFile(), text, passphrase, encrypted), null, fmt, encrypted)
                }
            }
            Fmt.PUTTY -> {
                // sshj returns only the keys, so the PuTTY comment is taken from the Comment
                // header line.
                val comment = Regex("(?m)^Comment:\\s*(.*)$").find(text)?.groupValues?.get(1)?.trim()
                Loaded(loadVia(PuTTYKeyFile(), text, passphrase, encrypted), comment, fmt, encrypted)
            }
            // Traditional PEM and PKCS#8 both go through PKCS8KeyFile.
            Fmt.PKCS8, Fmt.PEM ->
                Loaded(loadVia(PKCS8KeyFile(), text, passphrase, encrypted), null, fmt, encrypted)
        }
    }

    /** The private key as a [KeyPair]. */
    @Throws(InvalidKeyException::class)
    fun loadKeyPair(text: String, passphrase: String? = null): KeyPair =
        load(text, passphrase).material.toKeyPair()

    /**
     * A private key in the OpenSSH format, optionally encrypted under [newPassphrase].
     *
     * @param newPassphrase the passphrase on the *result* (null for unencrypted).
     */
    fun toOpenSsh(
        text: String,
        passphrase: String?,
        newPassphrase: String?,
        comment: String? = null,
    ): String {
        val loaded = load(text, passphrase)
        // An explicit comment overrides the loaded one, and a null newPassphrase gives an
        // unencrypted result.
        return OpenSshKeyFormat.encode(loaded.material, comment ?: loaded.comment.orEmpty(), newPassphrase)
    }

    /**
     * Load [text] through an sshj key provider. An encrypted key without a passphrase, or
     * one that fails to load, is reported as needing a passphrase.
     */
    private fun loadVia(
        kp: FileKeyProvider,
        text: String,
        pass: String?,
        encrypted: Boolean,
    ): KeyMaterial {
        // A missing passphrase is caught before sshj runs, so the provider is never asked for one
        // it cannot get.
        if (encrypted && pass.isNullOrEmpty()) throw PassphraseRequiredException(true)
        try {
            // The passphrase is offered only for encrypted keys, so a stray one on a plain key is
            // ignored.
            kp.init(StringReader(text), finder(if (encrypted) pass else null))
            // The public key is optional; if the provider cannot produce it, fromKeys receives
            // null.
            return KeyMaterial.fromKeys(kp.private, runCatching { kp.public }.getOrNull())
        } catch (e: KeelException) {
            // KeelException subclasses pass through unchanged instead of being rewrapped by the
            // generic handler below.
            throw e
        } catch (e: Exception) {
            // For an unencrypted key there's no passphrase to blame, so say plainly
            // that the file is bad instead of asking for one.
            if (!encrypted) {
                throw InvalidKeyException("The key could not be read: " + (e.message ?: e.javaClass.simpleName), e)
            }
            // With an encrypted key any load failure is blamed on the passphrase and passes false,
            // where the missing-passphrase check above passes true.
            throw PassphraseRequiredException(false)
        }
    }

    /**
     * shouldRetry returns false, so a wrong passphrase fails after one attempt instead of being
     * requested again.
     */
    private fun finder(pass: String?) =
        object : PasswordFinder {
            // A null pass returns null, so the provider gets no password.
            override fun reqPassword(resource: Resource<*>): CharArray? = pass?.toCharArray()
            override fun shouldRetry(resource: Resource<*>): Boolean = false
        }
}
