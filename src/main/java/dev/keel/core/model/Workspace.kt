/*
 * Serializable workspace record implementing VaultEntity whose kind is always WORKSPACE; every
 * field has a default, so JSON missing any key still decodes.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonArray

@Serializable
data class Workspace(
    override val id: String = "",
    @Transient override val vaultId: String = "",
    override val createdAt: Long = 0,
    override val updatedAt: Long = 0,
    override val deleted: Boolean? = null,
    val label: String = "",
    /** Tabs metadata, kept as a raw JsonArray. */
    val tabs: JsonArray = JsonArray(emptyList()),
) : VaultEntity {
    override val kind: EntityKind get() = EntityKind.WORKSPACE
}
