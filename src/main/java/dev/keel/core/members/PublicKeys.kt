package dev.keel.core.members

/** The three public keys and their suite. */
class PublicKeys(val xwing: ByteArray, val ed25519: ByteArray, val mldsa65: ByteArray, val suite: Int = 1)
