/*
 * Enumerates sync states, serialized by their lowercase SerialName values rather than the constant
 * names.
 */
package dev.keel.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SyncState {
    @SerialName("idle") IDLE,
    @SerialName("syncing") SYNCING,
    @SerialName("error") ERROR,
    @SerialName("disabled") DISABLED,
}
