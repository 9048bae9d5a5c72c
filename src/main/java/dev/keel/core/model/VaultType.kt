/*
 * Vault kinds, encoded by kotlinx serialization as the lowercase strings "personal" and "shared".
 */
package dev.keel.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VaultType {
    @SerialName("personal") PERSONAL,
    @SerialName("shared") SHARED,
}
