/*
 * Runs a hybrid SSH key exchange that pairs a pluggable KEM with X25519 and hashes both shared
 * secrets together. init sends the client's combined share. next then takes exactly one server
 * reply, derives K, computes the exchange hash H and checks the host key's signature over it. The
 * X25519 private key and the client share stay in fields between these two calls, so next must
 * follow init on the same instance.
 */
package dev.keel.core.ssh

import com.hierynomus.sshj.userauth.certificate.Certificate
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.DisconnectReason
import net.schmizz.sshj.common.Message
import net.schmizz.sshj.common.SSHPacket
import net.schmizz.sshj.transport.Transport
import net.schmizz.sshj.transport.TransportException
import net.schmizz.sshj.transport.digest.Digest
import net.schmizz.sshj.transport.digest.SHA256
import net.schmizz.sshj.transport.digest.SHA512
import net.schmizz.sshj.transport.kex.KeyExchange
import net.schmizz.sshj.transport.kex.KeyExchangeBase
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * A post-quantum hybrid key exchange.
 *
 * The shared secret is `H(kem_secret || x25519_secret)`.
 *
 *  - `mlkem768x25519-sha256` — ML-KEM-768 hybrid, SHA-256.
 *  - `sntrup761x25519-sha512` and its `@openssh.com` alias — NTRU Prime hybrid, SHA-512.
 *
 * The exchange hash H is built on the base class's initialized buffer and its signature is
 * checked against the server's host key.
 */
class HybridKex(private val kem: Kem, digest: Digest, private val hashName: String) : KeyExchangeBase(digest) {

    /**
     * This is valid only once next has verified the reply. Before that, k is null and this throws.
     */
    override fun getK(): BigInteger = k ?: throw IllegalStateException("key exchange not finished")

    /**
     * Errors thrown while exchanging keys leave as a [TransportException] that carries the
     * original cause in its message.
     */
    override fun init(
        trans: Transport,
        V_S: String,
        V_C: String,
        I_S: ByteArray,
        I_C: ByteArray,
    ): Unit = onTransportThread("Post-quantum key exchange") {
        // Base init must run first so that initializedBuffer can supply these values later.
        // Resetting the digest keeps H from including earlier data.
        super.init(trans, V_S, V_C, I_S, I_C)
        digest.init()

        // Draw both halves from one entropy source.
        val clientKem = kem.keyPair(random) // E_C
        x25519 = X25519PrivateKeyParameters(random) // f = x25519 private
        val f = x25519.generatePublicKey().encoded
        // The client share is the KEM public key followed by the 32-byte X25519 public key. It is
        // kept because H hashes it again.
        clientPub = clientKem + f

        val kex = SSHPacket(Message.KEXDH_INIT)
        trans.write(kex.putString(clientPub))
    }

    override fun next(msg: Message, packet: SSHPacket): Boolean =
        onTransportThread("Post-quantum key exchange") { nextPacket(msg, packet) }

    private fun nextPacket(msg: Message, packet: SSHPacket): Boolean {
        // Only the single reply message is accepted, and anything else aborts the exchange.
        if (msg != Message.KEXDH_31) {
            throw TransportException(DisconnectReason.KEY_EXCHANGE_FAILED, "Unexpected packet: $msg")
        }
        val hostKeyBytes = packet.readBytes() // K_S
        val serverPub = packet.readBytes() // F = server KEM ciphertext || server X25519 public
        val sig = packet.readBytes() // signature over H

        val kemCtLen = kem.ciphertextBytes
        // The reply must be exactly the KEM ciphertext plus a 32-byte X25519 key. For example,
        // with a 1088-byte ciphertext the reply must be 1120 bytes.
        if (serverPub.size != kemCtLen + 32) {
            throw TransportException(DisconnectReason.KEY_EXCHANGE_FAILED, "Malformed post-quantum key exchange reply (${serverPub.size} bytes)")
        }

        // A malformed host key blob surfaces as a TransportException rather than as a buffer
        // error.
        hostKey =
            try {
                readHostKey(hostKeyBytes)
            } catch (e: Buffer.BufferException) {
                throw TransportException(e)
            }

        // k_pq = KEM shared secret; k_x25519 = X25519 shared secret with the server's share.
        val kPq = kem.decapsulate(serverPub.copyOfRange(0, kemCtLen))
        val kX = ByteArray(32)
        X25519Agreement().apply {
            init(x25519)
            // The server's X25519 key is the 32 bytes that start right after the ciphertext, at
            // offset kemCtLen.
            calculateAgreement(X25519PublicKeyParameters(serverPub, kemCtLen), kX, 0)
        }
        // An all-zero X25519 shared secret means the server's key is unusable.
        if (kX.all { b -> b.toInt() == 0 }) {
            throw TransportException(DisconnectReason.KEY_EXCHANGE_FAILED, "Invalid X25519 key from the server")
        }
        // K is the hash, under hashName, of the KEM secret followed by the X25519 secret. Both
        // inputs are wiped once they are hashed.
        val secretBytes = MessageDigest.getInstance(hashName).digest(kPq + kX)
        kPq.fill(0)
        kX.fill(0)
        val secret = StringSecret(secretBytes) // K
        k = secret

        // After the base fields, the hash input order is the host key blob, the client share, the
        // server share, then K as an mpint. Any other order gives a different H, and the signature
        // check then fails.
        val reply = initializedBuffer().putString(hostKeyBytes).putString(clientPub).putString(serverPub).putMPInt(secret)
        digest.update(reply.array(), reply.rpos(), reply.available())
        H = digest.digest()

        val signature = trans.hostKeyAlgorithm.newSignature()
        val hostKey = this.hostKey
        // For a certificate host key, the signature is checked with the key inside the
        // certificate.
        signature.initVerify(if (hostKey is Certificate<*>) hostKey.key else hostKey)
        signature.update(H, 0, H.size)
        if (!signature.verify(sig)) {
            throw TransportException(DisconnectReason.KEY_EXCHANGE_FAILED, "KeyExchange signature verification failed")
        }
        return true
    }

    /**
     * This is set in init and read in next, so next must not run before init.
     */
    private lateinit var clientPub: ByteArray
    private var k: BigInteger? = null
    private lateinit var x25519: X25519PrivateKeyParameters
    /**
     * This one source feeds both the KEM key pair and the X25519 key.
     */
    private val random = SecureRandom()

    companion object {
        const val MLKEM768 = "mlkem768x25519-sha256"
        const val SNTRUP761 = "sntrup761x25519-sha512"
        const val SNTRUP761_OPENSSH = "sntrup761x25519-sha512@openssh.com"

        /** Every post-quantum kex name this exchange is registered under. */
        val NAMES = setOf(MLKEM768, SNTRUP761, SNTRUP761_OPENSSH)

        /** Whether [kex] names one of the post-quantum exchanges. */
        fun isPostQuantum(kex: String?): Boolean = kex != null && kex in NAMES

        // Both sntrup761 names build the same exchange. Each create call returns a new instance,
        // because an exchange holds per-run state.
        fun factories(): List<net.schmizz.sshj.common.Factory.Named<KeyExchange>> = listOf(
            Factory(MLKEM768) { HybridKex(MlKem768(), SHA256(), "SHA-256") },
            Factory(SNTRUP761) { HybridKex(Sntrup761(), SHA512(), "SHA-512") },
            Factory(SNTRUP761_OPENSSH) { HybridKex(Sntrup761(), SHA512(), "SHA-512") },
        )
    }

    class Factory(
        private val algorithm: String,
        private val make: () -> KeyExchange,
    ) : net.schmizz.sshj.common.Factory.Named<KeyExchange> {
        override fun create(): KeyExchange = make()

        override fun getName(): String = algorithm
    }
}
