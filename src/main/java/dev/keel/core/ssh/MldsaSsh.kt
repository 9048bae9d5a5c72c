/*
 * Converts host keys between SSH wire blobs and PublicKey objects, handling the composite key type
 * itself and passing every other type to sshj.
 */
package dev.keel.core.ssh

import dev.keel.core.keys.MldsaEd25519
import dev.keel.core.keys.MldsaEd25519PublicKey
import net.schmizz.sshj.common.Buffer
import java.security.PublicKey

/** Parses a host key blob, including `ssh-mldsa44-ed25519` keys; anything else goes to sshj. */
fun readHostKey(ks: ByteArray): PublicKey {
    val buf = Buffer.PlainBuffer(ks)
    if (buf.readString() == "ssh-mldsa44-ed25519") {
        val raw = buf.readBytes()
        if (raw.size != MldsaEd25519.PUBLIC_BYTES || buf.available() != 0)
            throw Buffer.BufferException("Malformed ssh-mldsa44-ed25519 host key")
        return MldsaEd25519PublicKey(raw)
    }
    // A fresh buffer is needed because the first one has already read past the type name.
    return Buffer.PlainBuffer(ks).readPublicKey()
}

/** Encodes a host key as its wire blob. */
fun hostKeyBlob(key: PublicKey): ByteArray =
    if (key is MldsaEd25519PublicKey) key.encoded
    else Buffer.PlainBuffer().putPublicKey(key).compactData
