/*
 * Enumerates supported key types, each with its wire-format name.
 */
package dev.keel.core.keys

enum class KeyType(val wire: String) { ED25519("ed25519"), ECDSA("ecdsa"), RSA("rsa"), MLDSA44_ED25519("mldsa44-ed25519") }
