package dev.keel.core.ssh

// Every key exchange Keel registers: the hybrid post-quantum ones and the classical Curve25519 ones.
val KEEL_KEX: Set<String> = HybridKex.NAMES + Curve25519Kex.NAMES
