/*
 * Holds one member's wrapped-key entry as six strings and serializes it to a JSON object whose
 * keys keep a fixed insertion order.
 */
package dev.keel.core.members

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class KeyWrap(val member: String, val kem: String, val ct: String, val iv: String, val tag: String, val key: String) {
    fun toJson(): JsonObject = JsonObject(
        linkedMapOf(
            "member" to JsonPrimitive(member), "kem" to JsonPrimitive(kem), "ct" to JsonPrimitive(ct),
            "iv" to JsonPrimitive(iv), "tag" to JsonPrimitive(tag), "key" to JsonPrimitive(key),
        ),
    )
}
