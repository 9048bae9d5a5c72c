package dev.keel.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every field has a default, so absent keys still decode, and vaultId is marked Transient, so it
 * is never written and reads back as an empty string.
 */
@Serializable
data class Snippet(
    override val id: String = "",
    @Transient override val vaultId: String = "",
    override val createdAt: Long = 0,
    override val updatedAt: Long = 0,
    override val deleted: Boolean? = null,
    val label: String = "",
    val script: String = "",
    val description: String? = null,
    val tags: List<String> = emptyList(),
    val folder: String? = null,
    val autoRun: Boolean? = null,
) : VaultEntity {
    /**
     * A computed getter with no backing field, so it is not serialized and always reports SNIPPET.
     */
    override val kind: EntityKind
        get() = EntityKind.SNIPPET
}
