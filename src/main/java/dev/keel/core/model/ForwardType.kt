/*
 * Enumerates the three forward kinds, each serialized under the lowercase name given by its
 * annotation.
 */
package dev.keel.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ForwardType {
    @SerialName("local") LOCAL,
    @SerialName("remote") REMOTE,
    @SerialName("dynamic") DYNAMIC,
}
