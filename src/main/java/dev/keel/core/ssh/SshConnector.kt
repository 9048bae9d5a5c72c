package dev.keel.core.ssh

// Substrings that identify a key-exchange algorithm by name, e.g. hybrid
// (`mlkem768x25519-sha256`, `sntrup761x25519-sha512`), `curve25519-…`,
// `diffie-hellman-…` and `ecdh-sha2-…`.
private val KEX_NAME_HINTS: List<String> = listOf("curve25519", "diffie-hellman", "ecdh-sha2", "mlkem", "sntrup")
