/*
 * Holds one SSH key as a serializable vault entity; every field has a default, so decoding
 * tolerates missing fields, and the transient vaultId is never written and decodes as empty.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** Stored SSH key. */
@Serializable
data class SshKey(
    override val id: String = "",
    @Transient override val vaultId: String = "",
    override val createdAt: Long = 0,
    override val updatedAt: Long = 0,
    override val deleted: Boolean? = null,
    val label: String = "",
    val type: String = "unknown",
    val bits: Int? = null,
    val privateKey: String = "",
    val passphrase: String? = null,
    val publicKey: String = "",
    val fingerprint: String = "",
    val certificate: String? = null,
) : VaultEntity {
    /**
     * A getter with no backing field, so it is never serialized and always reports KEY.
     */
    override val kind: EntityKind get() = EntityKind.KEY
}
