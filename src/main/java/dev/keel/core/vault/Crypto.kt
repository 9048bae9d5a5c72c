/*
 * Wraps the JDK AES/GCM cipher and Bouncy Castle scrypt behind small helpers that work in base64.
 * Callers derive a 32-byte key with scrypt, then pass it with an ASCII AAD string to encrypt,
 * which returns the nonce, tag and ciphertext as separate base64 Envelope fields. Decrypt needs
 * the same key and AAD to reverse it. Every decryption failure, from malformed base64 to a failed
 * tag check, becomes the same DecryptException.
 */
package dev.keel.core.vault

import dev.keel.core.KeelException

import java.security.SecureRandom
import java.text.Normalizer
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.bouncycastle.crypto.generators.SCrypt

/**
 * Primitive layer: scrypt KDF, AES-256-GCM and a CSPRNG.
 */
object Crypto {
    /**
     * Shared instance behind randomBytes, and so behind the default nonce that encrypt draws.
     */
    val random = SecureRandom()
    private val b64e = Base64.getEncoder()
    private val b64d = Base64.getDecoder()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also(random::nextBytes)

    fun b64(b: ByteArray): String = b64e.encodeToString(b)

    /**
     * Trims surrounding whitespace before decoding; malformed input throws
     * IllegalArgumentException, which decrypt maps to DecryptException.
     */
    fun unb64(s: String): ByteArray = b64d.decode(s.trim())

    /** AES-256-GCM with the tag split out into its own envelope field. */
    fun encrypt(key: ByteArray, plaintext: ByteArray, aad: String, iv: ByteArray = randomBytes(12)): Envelope {
        // Unless iv is passed, each call draws a fresh random 12-byte nonce.
        require(key.size == 32) { "AES-256-GCM needs a 32-byte key" }
        require(iv.size == 12) { "GCM nonce must be 12 bytes" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad.toByteArray(Charsets.US_ASCII))
        val combined = cipher.doFinal(plaintext) // JDK: ciphertext || tag
        // With a 128-bit tag the last 16 bytes are the tag; for example, a 5-byte plaintext gives
        // 21 bytes, split into 5 ciphertext bytes and 16 tag bytes.
        val ct = combined.copyOfRange(0, combined.size - 16)
        val tag = combined.copyOfRange(combined.size - 16, combined.size)
        return Envelope(iv = b64(iv), tag = b64(tag), ct = b64(ct))
    }

    @Throws(DecryptException::class)
    fun decrypt(key: ByteArray, env: Envelope, aad: String): ByteArray {
        val iv: ByteArray
        val tag: ByteArray
        val ct: ByteArray
        try {
            iv = unb64(env.iv); tag = unb64(env.tag); ct = unb64(env.ct)
        } catch (e: IllegalArgumentException) {
            throw DecryptException() // corrupt base64 = tampered, same answer as a wrong key
        }
        // Checked before the cipher runs, so a wrong-length nonce or tag gives DecryptException
        // rather than another exception.
        if (iv.size != 12 || tag.size != 16) throw DecryptException()
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            cipher.updateAAD(aad.toByteArray(Charsets.US_ASCII))
            // Rejoins ciphertext and tag in the order the JDK expects; doFinal verifies the tag
            // against key, nonce and AAD and throws on mismatch.
            return cipher.doFinal(ct + tag)
        } catch (e: java.security.GeneralSecurityException) {
            throw DecryptException() // wrong password / tampered file
        }
    }

    /** scrypt on a background dispatcher so it never blocks the caller's thread. */
    suspend fun scrypt(
        passphrase: String,
        salt: ByteArray,
        n: Int,
        r: Int,
        p: Int,
        dkLen: Int = 32,
    ): ByteArray {
        checkScrypt(n, r, p, dkLen)
        // NFC normalization makes canonically equivalent Unicode spellings of a passphrase derive
        // the same key.
        val pw = Normalizer.normalize(passphrase, Normalizer.Form.NFC).toByteArray(Charsets.UTF_8)
        return withContext(Dispatchers.Default) {
            try {
                SCrypt.generate(pw, salt, n, r, p, dkLen)
            } finally {
                // Zeroes the passphrase bytes even when scrypt throws.
                pw.fill(0)
            }
        }
    }

    /** Rejects scrypt parameters outside the supported range; values are never clamped. */
    fun checkScrypt(n: Int, r: Int, p: Int, dkLen: Int = 32) {
        // n must be a power of two from 4096 to 4194304 (2^12 to 2^22). n and (n-1) is zero only
        // for powers of two: 8192 and 8191 gives 0, but 12288 and 12287 gives 8192.
        val bad = n <= 0 || (n and (n - 1)) != 0 || n < 4096 || n > 4194304
        // dkLen is fixed at 32, the key size that encrypt requires.
        if (bad || r !in 1..32 || p !in 1..16 || dkLen != 32) {
            throw KeelException("INVALID_FILE", "The file uses unsupported key derivation parameters.")
        }
    }
}
