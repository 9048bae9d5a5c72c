/*
 * Registers ssh-mldsa44-ed25519 with SSHJ as a key algorithm. The factory always returns this
 * singleton, signatures come from MldsaEd25519Signature, and public keys move between SSH buffers
 * and MldsaEd25519PublicKey objects as length-prefixed byte strings.
 */
package dev.keel.core.ssh

import com.hierynomus.sshj.key.KeyAlgorithm

import dev.keel.core.keys.MldsaEd25519PublicKey

import java.security.PublicKey

import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.Factory
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.signature.Signature

/**
 * SSHJ public-key algorithm for `ssh-mldsa44-ed25519`. The wire public-key
 * blob is the raw composite public key.
 */
object MldsaEd25519Algorithm : KeyAlgorithm {

    val factory: Factory.Named<KeyAlgorithm> = object : Factory.Named<KeyAlgorithm> {
        override fun create(): KeyAlgorithm = MldsaEd25519Algorithm
        override fun getName(): String = "ssh-mldsa44-ed25519"
    }

    override fun getKeyAlgorithm(): String = "ssh-mldsa44-ed25519"
    override fun getKeyFormat(): KeyType = KeyType.UNKNOWN
    override fun newSignature(): Signature = MldsaEd25519Signature()

    /**
     * Reads one length-prefixed byte string and wraps it as the raw composite public key.
     */
    override fun readPubKeyFromBuffer(buf: Buffer<*>): PublicKey =
        MldsaEd25519PublicKey(buf.readBytes())

    override fun putPubKeyIntoBuffer(pk: PublicKey, buf: Buffer<*>) {
        // Writes the algorithm name and then the raw key, each length-prefixed; the cast throws
        // ClassCastException for any other PublicKey type.
        buf.putString("ssh-mldsa44-ed25519").putBytes((pk as MldsaEd25519PublicKey).raw)
    }
}
