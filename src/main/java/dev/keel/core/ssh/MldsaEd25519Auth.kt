/*
 * Authenticates with an ML-DSA-44/Ed25519 composite key by building the publickey USERAUTH request
 * directly. buildReq extends the base request with the signature flag, the algorithm name and the
 * public key blob. It then signs the session id followed by that partial request and appends the
 * signature blob. Order matters: the signed bytes must be exactly the request bytes that come
 * before the signature.
 */
package dev.keel.core.ssh

import dev.keel.core.keys.MldsaEd25519
import dev.keel.core.keys.MldsaEd25519PrivateKey
import dev.keel.core.keys.MldsaEd25519PublicKey

import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.SSHPacket
import net.schmizz.sshj.userauth.method.AbstractAuthMethod

/**
 * `publickey` auth for `ssh-mldsa44-ed25519`, building the USERAUTH request
 * directly: the key blob is the encoded public key, and the signature is
 * "ssh-mldsa44-ed25519" over the session id followed by the request data.
 */
class MldsaEd25519Auth(
    private val pub: MldsaEd25519PublicKey,
    private val priv: MldsaEd25519PrivateKey,
) : AbstractAuthMethod("publickey") {

    override fun buildReq(): SSHPacket {
        // super.buildReq supplies the leading request fields, and the fields added here follow
        // them.
        val base = super.buildReq()
            .putBoolean(true) // signature present
            .putString("ssh-mldsa44-ed25519")
            .putString(pub.encoded)
        // The session id is written length-prefixed, then the request bytes so far are appended,
        // forming the data the server verifies.
        val toSign = Buffer.PlainBuffer()
            .putString(params.transport.sessionID)
            .putBuffer(base)
            .compactData
        // The signature blob is itself a string holding the algorithm name and the raw signature.
        val sig = Buffer.PlainBuffer()
            .putString("ssh-mldsa44-ed25519")
            .putString(MldsaEd25519.sign(priv.seeds, toSign))
            .compactData
        // The signature goes last, as a length-prefixed string after the signed bytes.
        return base.putString(sig)
    }
}
