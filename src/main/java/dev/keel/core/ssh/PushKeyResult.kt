package dev.keel.core.ssh

/** Outcome of pushing a public key: whether it was added, and a message. */
data class PushKeyResult(val added: Boolean, val message: String)
