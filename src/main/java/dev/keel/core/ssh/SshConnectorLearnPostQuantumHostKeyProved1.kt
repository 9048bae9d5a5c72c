/*
 * Asks the server to sign the host key blob, then rebuilds the signed message from the request
 * name, session ID and blob and checks the returned proof with the hybrid verifier. The result is
 * true only if the signature matches the given key.
 */
package dev.keel.core.ssh

import dev.keel.core.keys.MldsaEd25519PublicKey
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.SSHPacket
import java.util.concurrent.TimeUnit

/**
 * Asks the server to prove it owns the host key via `hostkeys-prove-00@openssh.com`. The
 * signed message binds the session ID, so an old signature cannot be replayed.
 */
internal fun provedHostKeySignature(client: SSHClient, blob: ByteArray, key: MldsaEd25519PublicKey): Boolean {
    // Waits at most eight seconds for the server's reply.
    val response: SSHPacket =
        client.connection
            .sendGlobalRequest("hostkeys-prove-00@openssh.com", true, Buffer.PlainBuffer().putString(blob).compactData)
            .retrieve(8L, TimeUnit.SECONDS)
    val proof: ByteArray = response.readBytes()

    // The fields go in the order the server signs them: request name, session ID, then blob. Any
    // other order makes verification fail.
    val signed: ByteArray =
        Buffer.PlainBuffer()
            .putString("hostkeys-prove-00@openssh.com")
            .putString(client.transport.sessionID)
            .putString(blob)
            .compactData
    val verifier = MldsaEd25519Signature()
    verifier.initVerify(key)
    verifier.update(signed)
    return verifier.verify(proof)
}
