/*
 * Defines a pluggable way to protect the DEK. wrap turns raw key bytes into a JSON object, and
 * unwrap restores the bytes from that object, both as suspend calls. kind identifies the wrapper.
 */
package dev.keel.core.vault

import dev.keel.core.AuthFailedException
import dev.keel.core.KeelException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.NoSuchPaddingException
import kotlinx.serialization.json.JsonObject

/**
 * Wraps/unwraps the DEK. The `data` JSON is opaque to the storage layer:
 * whatever a wrap emits, its unwrap understands.
 */
interface KeyWrapper {
    val kind: String

    @Throws(
        AuthFailedException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
    )
    suspend fun wrap(dek: ByteArray): JsonObject

    @Throws(
        AuthFailedException::class,
        KeelException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Must accept exactly what wrap of the same implementation produced. Failures are reported
     * only through the declared exceptions.
     */
    suspend fun unwrap(data: JsonObject): ByteArray
}
