package dev.keel.core.model

import kotlinx.serialization.Serializable

// Algorithm preference lists; each one is optional and defaults to null.
@Serializable
data class Algorithms(
    val kex: List<String>? = null,
    val cipher: List<String>? = null,
    val serverHostKey: List<String>? = null,
    val hmac: List<String>? = null,
)
