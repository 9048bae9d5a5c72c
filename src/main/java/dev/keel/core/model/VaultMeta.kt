/*
 * Serializable metadata for one vault; only id and name are required, and omitted fields decode to
 * PERSONAL or null.
 */
package dev.keel.core.model

import kotlinx.serialization.Serializable

@Serializable
data class VaultMeta(
    val id: String,
    val name: String,
    val type: VaultType = VaultType.PERSONAL,
    val color: String? = null,
    val memberCredentials: Boolean? = null,
    val sync: dev.keel.core.model.SyncConfig? = null,
    val credentialPolicyChange: Boolean? = null,
    val keepCredentialsPrivate: Boolean? = null
)
