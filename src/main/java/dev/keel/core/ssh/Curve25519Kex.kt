/*
 * Performs the client side of a curve25519-sha256 key exchange for sshj's transport. init resets
 * the digest, creates a fresh X25519 key pair and sends its public half. next then reads the
 * server's reply, derives the shared secret, builds the exchange hash H and checks the host key's
 * signature over it. Both steps must run in that order on one instance, because next uses the
 * private key and client value that init stored, and getK only works once next has set the secret.
 * The companion registers the class under both algorithm names.
 */
package dev.keel.core.ssh

import com.hierynomus.sshj.userauth.certificate.Certificate
import java.math.BigInteger
import java.security.PublicKey
import java.security.SecureRandom
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.DisconnectReason
import net.schmizz.sshj.common.Factory
import net.schmizz.sshj.common.Message
import net.schmizz.sshj.common.SSHPacket
import net.schmizz.sshj.transport.Transport
import net.schmizz.sshj.transport.TransportException
import net.schmizz.sshj.transport.digest.SHA256
import net.schmizz.sshj.transport.kex.KeyExchange
import net.schmizz.sshj.transport.kex.KeyExchangeBase
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * curve25519-sha256 key exchange, computed directly with BouncyCastle's X25519.
 *
 * Errors other than VM errors raised during the exchange are reported as a
 * [TransportException] naming the failure.
 */
class Curve25519Kex : KeyExchangeBase(SHA256()) {

    /**
     * Ephemeral private key, created anew on every init and consumed in next to compute the
     * agreement.
     */
    private lateinit var x25519: X25519PrivateKeyParameters
    /**
     * Client public value Q_C exactly as sent in the init packet; it is hashed again into H so
     * both sides hash the same bytes.
     */
    private lateinit var clientPub: ByteArray
    /**
     * Stays null until next has derived and accepted the shared point.
     */
    private var sharedSecret: BigInteger? = null

    /**
     * Reading K before next has stored the secret throws IllegalStateException instead of
     * returning a value.
     */
    override fun getK(): BigInteger = sharedSecret ?: error("key exchange not finished")

    override fun init(
        trans: Transport,
        V_S: String,
        V_C: String,
        I_S: ByteArray,
        I_C: ByteArray,
    ) {
        try {
            super.init(trans, V_S, V_C, I_S, I_C)
            digest.init()

            x25519 = X25519PrivateKeyParameters(SecureRandom())
            clientPub = x25519.generatePublicKey().encoded

            // Q_C
            trans.write(SSHPacket(Message.KEXDH_INIT).putString(clientPub))
        } catch (e: VirtualMachineError) {
            // VM errors such as OutOfMemoryError pass through unchanged, while other Errors, for
            // example a missing crypto class, are wrapped below; Exceptions, including
            // TransportException, are not caught and propagate as thrown.
            throw e
        } catch (e: Error) {
            throw TransportException(
                DisconnectReason.KEY_EXCHANGE_FAILED,
                "Key exchange failed on this device (${e.javaClass.simpleName}: ${e.message ?: "no details"})",
                e,
            )
        }
    }

    override fun next(msg: Message, packet: SSHPacket): Boolean {
        try {
            // Only this reply message is accepted; any other message aborts the exchange.
            if (msg != Message.KEXDH_31) {
                throw TransportException(DisconnectReason.KEY_EXCHANGE_FAILED, "Unexpected packet: $msg")
            }

            val hostKeyBytes = packet.readBytes()
            val serverPub = packet.readBytes()
            val sig = packet.readBytes()
            // An X25519 public value is 32 bytes, so any other length is rejected before it
            // reaches BouncyCastle.
            if (serverPub.size != 32) {
                throw TransportException(
                    DisconnectReason.KEY_EXCHANGE_FAILED,
                    "Malformed key exchange reply (${serverPub.size} bytes)",
                )
            }

            // Host key decoding errors are rewrapped so that callers only ever see
            // TransportException.
            hostKey = try {
                readHostKey(hostKeyBytes)
            } catch (e: Buffer.BufferException) {
                throw TransportException(e)
            }

            // K = the shared point, as an mpint.
            val raw = ByteArray(32)
            X25519Agreement().run {
                init(x25519)
                calculateAgreement(X25519PublicKeyParameters(serverPub, 0), raw, 0)
            }
            // All-zero shared secret = low-order/invalid server key.
            if (raw.all { it == 0.toByte() }) {
                throw TransportException(DisconnectReason.KEY_EXCHANGE_FAILED, "Invalid X25519 key from the server")
            }
            // Signum 1 reads the bytes as an unsigned big-endian number, so a first byte of 0x80
            // or higher still gives a positive K.
            val k = BigInteger(1, raw)
            raw.fill(0) // the mpint above holds its own copy
            sharedSecret = k

            // H = hash(V_C || V_S || I_C || I_S || K_S || Q_C || Q_S || K).
            val hbuf = initializedBuffer()
                .putString(hostKeyBytes) // K_S
                .putString(clientPub)    // Q_C
                .putString(serverPub)    // Q_S
                .putMPInt(k)             // K as mpint

            // Only the unread span of the buffer is hashed, starting at its read position.
            digest.update(hbuf.array(), hbuf.rpos(), hbuf.available())
            H = digest.digest()

            val signature = trans.hostKeyAlgorithm.newSignature()
            // For a certificate host key, the signature is checked against the key that the
            // certificate carries.
            val verifyKey: PublicKey = hostKey.let { if (it is Certificate<*>) it.key else it }
            signature.initVerify(verifyKey)
            signature.update(H, 0, H.size)
            if (!signature.verify(sig)) {
                throw TransportException(DisconnectReason.KEY_EXCHANGE_FAILED, "KeyExchange signature verification failed")
            }
            return true
        } catch (e: VirtualMachineError) {
            throw e
        } catch (e: Error) {
            throw TransportException(
                DisconnectReason.KEY_EXCHANGE_FAILED,
                "Key exchange failed on this device (${e.javaClass.simpleName}: ${e.message ?: "no details"})",
                e,
            )
        }
    }

    companion object {
        // Preference order: the unsuffixed name first.
        val NAMES: Set<String> = setOf("curve25519-sha256", "curve25519-sha256@libssh.org")

        /**
         * Yields one factory per name in the set's insertion order, each building a new instance
         * so no key state is shared between exchanges.
         */
        fun factories(): List<Factory.Named<KeyExchange>> =
            NAMES.map { HybridKex.Factory(it, { Curve25519Kex() }) }
    }
}
