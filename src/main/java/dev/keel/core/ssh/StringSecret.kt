/*
 * The shared secret K of a hybrid post-quantum key exchange. Those methods encode K as an SSH
 * string (the raw hash bytes) where classical ones use an mpint, and sshj writes K with putMPInt,
 * which takes the bytes from toByteArray: returning the raw bytes there gives the string form in
 * the exchange hash and in key derivation alike.
 */
package dev.keel.core.ssh

import java.math.BigInteger

/** A [BigInteger] that serializes as its exact [bytes], for sshj's `putMPInt`. */
internal class StringSecret(private val bytes: ByteArray) : BigInteger(1, bytes) {
    override fun toByteArray(): ByteArray = bytes.copyOf()

    // Kotlin's Number declares these abstract; BigInteger gets them from java.lang.Number.
    override fun toByte(): Byte = toInt().toByte()
    override fun toShort(): Short = toInt().toShort()
}
