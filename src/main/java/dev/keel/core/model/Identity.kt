/*
 * Defines the serializable identity record kept in a vault; every property has a default, so
 * decoding tolerates absent fields, and vaultId is transient, so it is never encoded and decodes
 * as empty.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A stored identity: label and username, with an optional password and an optional key reference.
 */
@Serializable
data class Identity(
    override val id: String = "",
    @Transient override val vaultId: String = "",
    override val createdAt: Long = 0L,
    override val updatedAt: Long = 0L,
    override val deleted: Boolean? = null,
    val label: String = "",
    val username: String = "",
    val password: String? = null,
    val keyId: String? = null
) : VaultEntity {
    /**
     * A getter with no backing field, so kind is never serialized and is always IDENTITY.
     */
    override val kind: EntityKind get() = EntityKind.IDENTITY
}
