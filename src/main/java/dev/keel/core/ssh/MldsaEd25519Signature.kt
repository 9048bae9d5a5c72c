/*
 * Adapts the composite ML-DSA-44 plus Ed25519 scheme to sshj's Signature contract. A caller first
 * calls initSign or initVerify, which pick the key and clear the buffered message. It then feeds
 * bytes through update and calls sign or verify over everything gathered since that init.
 */
package dev.keel.core.ssh

import dev.keel.core.keys.MldsaEd25519
import dev.keel.core.keys.MldsaEd25519PrivateKey
import dev.keel.core.keys.MldsaEd25519PublicKey
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.SSHRuntimeException
import net.schmizz.sshj.signature.Signature
import java.io.ByteArrayOutputStream
import java.security.PrivateKey
import java.security.PublicKey

/**
 * Composite `ssh-mldsa44-ed25519` signing for sshj.
 *
 * The bytes fed through [update] are collected and signed or verified as a whole.
 * The on-wire shape is `string "ssh-mldsa44-ed25519"` then `string sig`.
 */
class MldsaEd25519Signature : Signature {
    private var priv: MldsaEd25519PrivateKey? = null
    private var pub: MldsaEd25519PublicKey? = null
    private val data = ByteArrayOutputStream()

    override fun getSignatureName() = "ssh-mldsa44-ed25519"

    override fun initVerify(key: PublicKey) {
        pub = key as? MldsaEd25519PublicKey
            ?: throw SSHRuntimeException("not an ssh-mldsa44-ed25519 key")
        // Clearing here keeps bytes from an earlier sign or verify out of the next message.
        data.reset()
    }

    override fun initSign(key: PrivateKey) {
        priv = key as? MldsaEd25519PrivateKey
            ?: throw SSHRuntimeException("not an ssh-mldsa44-ed25519 key")
        data.reset()
    }

    override fun update(b: ByteArray) { data.write(b, 0, b.size) }
    override fun update(b: ByteArray, off: Int, len: Int) { data.write(b, off, len) }

    override fun sign(): ByteArray {
        // Signing without initSign throws, whereas verify without initVerify just returns false.
        val sk = priv ?: error("not initialized to sign")
        return MldsaEd25519.sign(sk.seeds, data.toByteArray())
    }

    override fun verify(sig: ByteArray): Boolean {
        val pk = pub ?: return false
        return try {
            val buf = Buffer.PlainBuffer(sig)
            // sig arrives in wire form, so the name is checked first, and && stops before reading
            // further on a mismatch.
            buf.readString() == "ssh-mldsa44-ed25519" &&
                buf.readBytes().let { signature ->
                    // Trailing bytes after the signature make it invalid.
                    buf.available() == 0 &&
                        MldsaEd25519.verify(pk.raw, data.toByteArray(), signature)
                }
        } catch (e: Buffer.BufferException) {
            // Truncated or malformed length fields make the buffer throw, which counts as a failed
            // check.
            false
        }
    }

    /**
     * Returns the bytes as given, with no extra framing added.
     */
    override fun encode(signature: ByteArray) = signature
}
