/*
 * Caches scrypt-derived keys in memory so repeated reads with the same passphrase and KDF
 * parameters skip the costly derivation. get hashes its inputs with SHA-256 into a lookup key and
 * derives and stores the key on a miss, while clear zero-fills and drops every stored key.
 */
package dev.keel.core.sync

import dev.keel.core.vault.Crypto
import java.security.MessageDigest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Memoizes the (expensive) scrypt derivation across reads. Keyed by a hash of
 * passphrase + KDF params so changed parameters yield a new key automatically.
 * [clear] wipes the cached keys.
 */
class KeyCache {
    private val mutex = Mutex()
    private val map = HashMap<String, ByteArray>()

    suspend fun get(passphrase: String, kdf: KdfParams): ByteArray {
        // Holding the mutex across the scrypt call makes concurrent callers queue, so a second
        // caller with the same inputs finds the cached key instead of deriving it again.
        mutex.withLock {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(passphrase.toByteArray())
            // The zero byte marks where the passphrase ends and the parameter text begins in the
            // hashed input.
            digest.update(0.toByte())
            digest.update("${kdf.salt}|${kdf.n}|${kdf.r}|${kdf.p}".toByteArray())
            val key = Crypto.b64(digest.digest())
            synchronized(map) { map[key] }?.let {
            return it
            }
            val k = Crypto.scrypt(passphrase, Crypto.unb64(kdf.salt), kdf.n, kdf.r, kdf.p)
            synchronized(map) { map[key] = k }
            return k
        }
    }

    fun clear() {
        synchronized(map) {
            map.values.forEach {
            it.fill(0)
            }
            map.clear()
        }
    }
}
