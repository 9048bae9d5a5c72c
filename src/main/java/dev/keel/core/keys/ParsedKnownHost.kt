/*
 * One importable entry read from a known_hosts line by KnownHosts.parse.
 */
package dev.keel.core.keys

/**
 * A host key read from known_hosts: [host] is a plain host, a `|1|salt|hash` hashed host or a
 * comma pattern list; [publicKey] is the key's base64 wire blob of type [keyType].
 */
data class ParsedKnownHost(
    val host: String,
    val port: Int,
    val keyType: String,
    val publicKey: String,
    val fingerprint: String,
)
