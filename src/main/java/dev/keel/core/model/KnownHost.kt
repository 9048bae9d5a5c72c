/*
 * Serializable vault entity recording a host, port, key type, public key and fingerprint; defaults
 * let it decode with fields absent.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class KnownHost(
    override val id: String = "",
    /**
     * Excluded from serialization via [Transient].
     */
    @Transient override val vaultId: String = "",
    override val createdAt: Long = 0L,
    override val updatedAt: Long = 0L,
    override val deleted: Boolean? = null,
    val host: String = "",
    val port: Int = 22,
    val keyType: String = "",
    val publicKey: String = "",
    val fingerprint: String = "",
) : VaultEntity {
    /**
     * Has no backing field, so it is never serialized.
     */
    override val kind: EntityKind get() = EntityKind.KNOWN_HOST
}
