package dev.keel.core.vault

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A serialized protector: the `{"kind": ...}` JSON object. [kind] names the protector type and
 * [data] holds the protector's own keys.
 */
@Serializable
internal data class Protector(val kind: String, val data: JsonObject)
