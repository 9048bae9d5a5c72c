/*
 * Keeps passwords per host and user, and key passphrases per key id, in two concurrent maps that
 * last only as long as this object; clear empties both.
 */
package dev.keel.core.ssh

import java.util.concurrent.ConcurrentHashMap

/** In-memory secret store for passwords and key passphrases. */
class SecretCache {
    private val passwords = ConcurrentHashMap<String, String>()
    private val passphrases = ConcurrentHashMap<String, String>()

    /**
     * Without a hostId it falls back to address:port, and a null username becomes empty, so an
     * unsaved host gives keys like "a:22|root".
     */
    private fun hostKey(t: ResolvedTarget) =
        "${t.hostId ?: "${t.address}:${t.port}"}|${t.username ?: ""}"

    fun password(t: ResolvedTarget): String? = passwords[hostKey(t)]
    fun setPassword(t: ResolvedTarget, pw: String) { passwords[hostKey(t)] = pw }

    fun passphrase(keyId: String): String? = passphrases[keyId]
    fun setPassphrase(keyId: String, p: String) { passphrases[keyId] = p }

    fun clear() { passwords.clear(); passphrases.clear() }
}
