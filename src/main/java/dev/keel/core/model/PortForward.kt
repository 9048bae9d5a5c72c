/*
 * A serializable port-forwarding rule that implements VaultEntity, pairing the shared id,
 * timestamps and deletion flag with bind and destination settings; vaultId and unknownType are
 * never encoded, so decoding always leaves them at their defaults.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A saved port-forwarding rule.
 */
@Serializable
data class PortForward(
    override val id: String = "",
    /** Not part of the serialized form. */
    @Transient override val vaultId: String = "",
    override val createdAt: Long = 0,
    override val updatedAt: Long = 0,
    override val deleted: Boolean? = null,

    val label: String = "",
    val type: ForwardType = ForwardType.LOCAL,
    val hostId: String = "",
    val bindAddress: String = "127.0.0.1",
    val bindPort: Int = 0,

    val destHost: String? = null,
    val destPort: Int? = null,

    val autoStart: Boolean? = null,
    /** Not part of the serialized form. */
    @kotlinx.serialization.Transient val unknownType: String? = null,
) : VaultEntity {
    /**
     * Every instance reports FORWARD as its entity kind, whatever its type field holds.
     */
    override val kind get() = EntityKind.FORWARD
}
