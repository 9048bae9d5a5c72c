/*
 * Serializable set of four optional credential fields, all defaulting to null, so a no-argument
 * instance overrides nothing.
 */
package dev.keel.core.vault

import kotlinx.serialization.Serializable

/**
 * Optional credential overrides; a null field leaves the underlying value unchanged.
 */
@Serializable
data class CredOverlay(
    val username: String? = null,
    val password: String? = null,
    val keyId: String? = null,
    val identityId: String? = null,
) {
    /**
     * True only when all four fields are null, so applying the overlay would change nothing.
     */
    val isEmpty get() = username == null && password == null && keyId == null && identityId == null
}
